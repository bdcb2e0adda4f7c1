/*
 * Collects subscriptions in one CompositeSubscription so that a screen can end them together;
 * every subscribe overload subscribes first and then hands the result to keep.
 */
package nz.co.jsarx.android.pool;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * Keeps the subscriptions made through it, so that a screen ends them all at once when it goes
 * away; the pool can be used again after that.
 */
public class JRXSubscriptionPool {
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Subscribes the observer to the observable and keeps the subscription.
     *
     * @return the subscription
     */
    public <T> Subscription subscribe(Observable<T> observable, Observer<? super T> observer) {
        // The returned subscription is the same object that was kept, so the caller may still end
        // it alone before unsubscribeAll.
        return keep(observable.subscribe(observer));
    }

    /**
     * Subscribes the actions to the observable and keeps the subscription.
     *
     * @return the subscription
     */
    public <T> Subscription subscribe(Observable<T> observable, Action1<? super T> onNext, Action1<Throwable> onError) {
        return keep(observable.subscribe(onNext, onError));
    }

    /**
     * Unsubscribes every kept subscription and forgets them.
     */
    public void unsubscribeAll() {
        // Uses clear rather than unsubscribe: clear ends and removes the subscriptions but leaves
        // the composite open, whereas an unsubscribed composite would end every subscription added
        // later at once.
        subscriptions.clear();
    }

    private Subscription keep(Subscription subscription) {
        subscriptions.add(subscription);
        return subscription;
    }
}
