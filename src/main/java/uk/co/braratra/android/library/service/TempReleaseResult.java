/*
 * Carries one locker page's result from the page parser to the page loop through plain accessors.
 */
package uk.co.braratra.android.library.service;

/**
 * What the locker update learned from one page of the locker: the number of pages, whether an
 * entity changed, and the last locker release parsed.
 */
class TempReleaseResult {

	private boolean mFinished;
	/**
	 * Starts at 1, so a result that never had a page count set still counts as one page.
	 */
	private int mPageCount = 1;
	/**
	 * Package-private and assigned directly by code in this package; it stays null until assigned.
	 */
	UnmarshallLockerReleaseResult lockerResult;

	/** Whether the page changed an entity (the page loop's "updated" flag). */
	public boolean isFinished() {
		return mFinished;
	}

	public void setFinished(boolean finished) {
		mFinished = finished;
	}

	public int getPageCount() {
		return mPageCount;
	}

	public void setPageCount(int pageCount) {
		mPageCount = pageCount;
	}
}
