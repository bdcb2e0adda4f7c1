/*
 * Uses reflection to write a tag from getLoaderTag into the support Fragment's private mWho field
 * before getLoaderManager, onActivityCreated, onStart and onResume reach the superclass, so the
 * field holds that tag whenever those superclass methods run. The tag is cached in mLoaderTag only
 * after a write succeeds, so until then getLoaderManager asks getLoaderTag again on every call and
 * the lifecycle methods write nothing.
 */
package nz.co.meldavia.android.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;

import java.lang.reflect.Field;

import nz.co.meldavia.android.util.JSALogUtil;

@Deprecated
public abstract class JSALoaderFragment extends Fragment {

        private String mLoaderTag;
        /**
         * Returns true only when the write succeeded; the three reflection failures are logged and
         * give false, while other runtime exceptions propagate to the caller.
         */
        private boolean overrideWho(String who) {
            try {
               Field f = Fragment.class.getDeclaredField("mWho");
               f.setAccessible(true);
               f.set(this, who);
               return true;
            } catch (NoSuchFieldException e) {
                JSALogUtil.logError("error setting Fragment.#mWho field", e);
            } catch (IllegalArgumentException e) {
                JSALogUtil.logError("error setting Fragment.#mWho field", e);
            } catch (IllegalAccessException e) {
                JSALogUtil.logError("error setting Fragment.#mWho field", e);
            }

            return false; // didn't work / failed
        }

        /**
         * <p>
         * Retrieves the loader tag to override the current one. If this
         * returns null this method will quietly do nothing.
         * </p>
         *
         * @return String or null
         */
        protected abstract String getLoaderTag();

        /**
         * {@inheritDoc}
         */
        @Override
        public LoaderManager getLoaderManager() {
            // Once a tag is cached it is written again on every call without consulting
            // getLoaderTag, and the write's outcome is ignored.
            if (mLoaderTag != null) {
                overrideWho(mLoaderTag);
                return super.getLoaderManager();
            }

            String tag = getLoaderTag();
            if (tag == null) {
                return super.getLoaderManager();
            }

            // A failed write leaves mLoaderTag null, so the next call retries with a fresh
            // getLoaderTag value.
            if (overrideWho(tag)) {
                mLoaderTag = tag;
            }

            return super.getLoaderManager();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            // The write must precede the superclass call so the superclass sees the tag.
            if (mLoaderTag != null) {
                overrideWho(mLoaderTag);
            }
            super.onActivityCreated(savedInstanceState);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onResume() {
            if (mLoaderTag != null) {
                overrideWho(mLoaderTag);
            }
            super.onResume();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onStart() {
            if (mLoaderTag != null) {
                overrideWho(mLoaderTag);
            }
            super.onStart();
        }
    }
