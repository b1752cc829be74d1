package db;

import io.reactivex.rxjava3.observers.DisposableObserver;

/**
 * An RxJava observer whose onNext, onError and onComplete the callers fill in.
 */
public abstract class ResultObserver<T> extends DisposableObserver<T> {
}
