package com.zallador.pg.pgmen.readers;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The bounded work queue of a processor pool.
 */
public class DCWorkQueue<E> extends LinkedBlockingQueue<Runnable> {
    private static final long serialVersionUID = 1L;
    public static final int DEFAULT_CAPACITY = 10000;
    protected int _capacity;

    public DCWorkQueue() {
        this(DEFAULT_CAPACITY);
    }

    public DCWorkQueue(int inCapacity) {
        super(inCapacity);
        _capacity = inCapacity;
    }

    public int getQueueCapacity() { return _capacity; }

    /** Lowers the bound below the one given at construction: offers beyond it are refused. */
    public void setQueueCapacity(int inCapacity) { _capacity = inCapacity; }

    @Override
    public boolean offer(Runnable r) {
        return size() < _capacity && super.offer(r);
    }
}
