/*
 * Subscribes twice to one PublishSubject through a JRXSubscriptionPool, ends both subscriptions
 * with unsubscribeAll, then subscribes once more. This checks that the pool still works after
 * being cleared.
 */
package nz.co.jsarx.android.pool;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import rx.functions.Action1;
import rx.subjects.PublishSubject;

public class JRXSubscriptionPoolTest {

    @Test
    public void unsubscribeAllEndsEverySubscriptionAndThePoolServesAgain() {
        JRXSubscriptionPool pool = new JRXSubscriptionPool();
        PublishSubject<String> subject = PublishSubject.create();
        final List<String> received = new ArrayList<>();
        Action1<String> onNext = new Action1<String>() {
            @Override
            public void call(String value) {
                received.add(value);
            }
        };
        Action1<Throwable> onError = new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                received.add("error");
            }
        };

        pool.subscribe(subject, onNext, onError);
        pool.subscribe(subject, onNext, onError);
        // Both subscriptions receive "a", which gives two entries.
        subject.onNext("a");
        pool.unsubscribeAll();
        // After unsubscribeAll, "b" reaches no one.
        subject.onNext("b");
        // a screen subscribes again on its next start (SDIDownloadListFragment)
        pool.subscribe(subject, onNext, onError);
        subject.onNext("c");

        // Two copies of "a" plus one "c" make three, and no error was delivered.
        assertEquals(3, received.size());
        assertEquals("c", received.get(2));
    }
}
