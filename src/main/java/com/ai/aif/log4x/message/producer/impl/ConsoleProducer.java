/*
 * Prints each log message to standard output after masking it. getConsoleProducer passes the name
 * "ConsoleProducer", the shared factory and creation data to AbstractProducer.getProducer, and the
 * factory builds the instance from that data. A list is printed by reusing the single-message
 * path.
 */
package com.ai.aif.log4x.message.producer.impl;

import com.ai.aif.log4x.message.format.Message;
import com.ai.aif.log4x.message.producer.AbstractProducer;
import com.ai.aif.log4x.message.producer.ProducerFactory;
import com.ai.aif.log4x.util.DataMask;

import java.util.List;

public class ConsoleProducer extends AbstractProducer {
    private static final ProducerFactory FACTORY = new ConsoleProducerFactory();

    private final boolean autoFlush;

    public ConsoleProducer(final String name, final boolean autoFlush) {
        super(name);
        this.autoFlush = autoFlush;
    }

    public static ConsoleProducer getConsoleProducer() {

        // The creation data always requests autoFlush true, and the cast expects the instance
        // returned for this name to have been built by FACTORY.
        return (ConsoleProducer) AbstractProducer.getProducer("ConsoleProducer", FACTORY, new ProducerData(true));
    }

    @Override
    public void produce(Message message) {
        // 过滤数据
        DataMask.dataMasking(message);
        System.out.println(message.toString());
    }

    @Override
    public void produce(List<Message> list) {
        // Each message is masked and printed on its own, so a list of three gives three lines and
        // an empty list prints nothing.
        for (Message message : list) {
            this.produce(message);
        }
    }

    private static class ProducerData {
        private final boolean autoFlush;

        public ProducerData(boolean autoFlush) {
            this.autoFlush = autoFlush;
        }
    }

    private static class ConsoleProducerFactory implements ProducerFactory<ConsoleProducer, ProducerData> {
        @Override
        public ConsoleProducer createProducer(String name, ProducerData data) {
            return new ConsoleProducer(name, data.autoFlush);
        }
    }

}
