package nz.co.meldavia.android.widget;

/**
 * Keeps the default behaviour of moving focus to the next field once a digit is entered.
 */
class NoOpWatcher extends JSAPinEntryWidget.CustomTextWatcher {
}
