package com.zallador.pg.pgmen.readers;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The bounded work queue of a processor pool.
 */
public class DCWorkQueue<E> extends LinkedBlockingQueue<Runnable> {
    private static final long serialVersionUID = 1L;
    public static final int DEFAULT_CAPACITY = 10000;
    protected final int _capacity;

    public DCWorkQueue() {
        this(DEFAULT_CAPACITY);
    }

    public DCWorkQueue(int inCapacity) {
        super(inCapacity);
        _capacity = inCapacity;
    }

    public int getQueueCapacity() { return _capacity; }
}
