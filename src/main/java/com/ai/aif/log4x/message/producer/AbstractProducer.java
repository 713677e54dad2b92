/*
 * Keeps one shared producer per name in a static registry, and gives each producer a use count
 * guarded by the registry's lock. A caller takes a producer with getProducer, writes with produce,
 * and calls release once for each getProducer. Subclasses put their closing work in releaseSub,
 * which runs once the count drops to zero.
 */
package com.ai.aif.log4x.message.producer;

import com.ai.aif.log4x.message.format.Message;
import com.ai.aif.log4x.util.Strings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A producer writes messages out. Producers are registered by name and shared: each getProducer
 * counts one user, each release counts one off, and the last release closes the producer.
 */
public abstract class AbstractProducer {

    /**
     * Its own monitor guards both the map and every producer's count.
     */
    private static final Map<String, AbstractProducer> PRODUCERS = new HashMap<>();

    private final String name;
    private int count;

    protected AbstractProducer(final String name) {
        this.name = name;
    }

    /**
     * The producer registered under the name, made by the factory on first use. Null when the
     * factory makes none.
     */
    public static <D> AbstractProducer getProducer(final String name, final ProducerFactory<? extends AbstractProducer, D> factory, final D data) {
        synchronized (PRODUCERS) {
            AbstractProducer producer = PRODUCERS.get(name);
            if (producer == null) {
                // The factory runs inside the lock, so two threads asking for the same new name
                // never both create a producer.
                producer = factory.createProducer(name, data);
                if (producer == null) {
                    return null;
                }
                PRODUCERS.put(name, producer);
            }
            // Counts the caller, so a newly made producer starts at 1.
            producer.count++;
            return producer;
        }
    }

    public void release() {
        synchronized (PRODUCERS) {
            if (--count > 0) {
                return;
            }
            // The two-argument remove drops the entry only while it still maps to this instance.
            PRODUCERS.remove(name, this);
        }
        // Runs outside the lock, so a slow close does not hold up getProducer for other names.
        releaseSub();
    }

    /**
     * Closes what the producer holds, after its last user released it.
     */
    protected void releaseSub() {
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    protected byte[] getBytes(final String str) {
        return Strings.toUTF8Bytes(str);
    }

    public abstract void produce(Message message);

    public abstract void produce(List<Message> list);
}
