/*
 * Makes the producer that AbstractProducer.getProducer registers under a name, from caller data of
 * type D. Returning null means no producer is made or registered.
 */
package com.ai.aif.log4x.message.producer;

public interface ProducerFactory<P, D> {
    P createProducer(String name, D data);
}
