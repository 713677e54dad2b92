/*
 * Sends masked log messages to one Kafka topic through the older kafka.javaapi producer, with
 * unkeyed string records only. The constructor merges fixed async-producer defaults with the
 * caller's properties, sets the Snappy temp directory when that codec is in effect, and sets
 * request.timeout.ms before opening the producer. getKafkaProducer passes the name, topic and
 * properties through AbstractProducer.getProducer to the factory, and releaseSub closes the
 * producer.
 */
package com.ai.aif.log4x.message.producer.impl;

import com.ai.aif.log4x.common.datetime.SysDate;
import com.ai.aif.log4x.logging.tinylog.Logger;
import com.ai.aif.log4x.message.format.Message;
import com.ai.aif.log4x.message.producer.AbstractProducer;
import com.ai.aif.log4x.message.producer.ProducerFactory;
import com.ai.aif.log4x.util.DataMask;
import com.ai.aif.log4x.util.Strings;

import java.io.File;
import java.util.List;
import java.util.Properties;

import kafka.javaapi.producer.Producer;
import kafka.producer.KeyedMessage;
import kafka.producer.ProducerConfig;

public class KafkaProducer extends AbstractProducer {
	private static final ProducerFactory FACTORY = new KafkaProducerFactory();
	public final static String DEFAULT_TIMEOUT_MILLIS = "30000";

	private Producer<byte[], byte[]> producer = null;
	private final String topic;
	
	public KafkaProducer(String name, String topic, Properties properties) {
		super(name);
		
		this.topic = topic;
		
		Properties config = new Properties();

		config.setProperty("serializer.class", "kafka.serializer.DefaultEncoder");
		// In async mode send queues the messages, which go out in batches shaped by the
		// queue.buffering and batch.num.messages settings below.
		config.setProperty("producer.type", "async");
		config.setProperty("compression.codec", "snappy");
		config.setProperty("send.buffer.bytes", "204800"); // 即200K, BytesPerKB
		config.setProperty("queue.buffering.max.ms", "100");
		config.setProperty("queue.buffering.max.messages", "5000");
		config.setProperty("batch.num.messages", "200");
		config.setProperty("message.send.max.retries", "0");
		config.setProperty("request.required.acks", "1");
		
		// Caller properties overwrite these defaults key by key, so the codec check below sees the
		// merged value.
		for (String key : properties.stringPropertyNames()) {
			config.setProperty(key, properties.getProperty(key));
		}
		
		String compressionType = config.getProperty("compression.codec");
		if ("snappy".equalsIgnoreCase(compressionType)) {
	        // Let Snappy use a temp directory under the user's home, see org.xerial.snappy.SnappyLoader.
	        String userHome = System.getProperty("user.home");
	        if (Strings.isNotBlank(userHome)) {
	            File file = new File(userHome + "/libsnappy");
	            if (!file.exists()) {
	                file.mkdir();
	            }
	            System.setProperty("org.xerial.snappy.tempdir", userHome + "/libsnappy");
	        }
		}
		
		// A missing request.timeout.ms becomes 30000, and a non-numeric value makes the
		// constructor throw NumberFormatException.
		int timeoutMillis = Integer.parseInt(config.getProperty("request.timeout.ms", DEFAULT_TIMEOUT_MILLIS));
		config.setProperty("request.timeout.ms", String.valueOf(timeoutMillis));

		producer = new Producer<byte[], byte[]>(
				new ProducerConfig(config));
		Logger.info("Kafka properties: {}", config);
	}
	
	public static KafkaProducer getKafkaProducer(final String name, String topic, final Properties config) {
		return (KafkaProducer) AbstractProducer.getProducer(name, FACTORY, new ProducerData(topic, config));
	}
	
	@Override
	public void releaseSub() {
		// Skipped when the producer was never assigned.
		if (producer != null) 
			producer.close();
	}

	public void send(byte[] data) {
		if (producer != null) {
			// TODO 对于transaction msg写入何处？
			try {
				// The record carries no key, and any exception from send is caught and dropped.
				producer.send(new KeyedMessage<byte[], byte[]>(topic, data));
			} catch (Exception e) { 
				// TODO 传输异常怎么控制？
			}
		}
	}

	public void send(final String msg) {
		send(getBytes(msg));
	}

	@Override
	public void produce(Message message) {
		// 过滤数据
		DataMask.dataMasking(message);
		message.setMsgTime(SysDate.currentTime());
		String data = message.toString();
        // An empty rendering {} is dropped, and jsonlog messages get a msgTime field before the
        // closing brace, as in KafkaClientProducer but with no trace-id keying.
        if(Strings.equals(data,"{}")){
            return;
        }
        if(message.sameType("jsonlog")){
            data = data.substring(0,data.length()-1) +",\"msgTime\":"+SysDate.currentTime()+"}";
        }
		send(data);
	}

	@Override
	public void produce(List<Message> list) {
		// 过滤数据
		DataMask.dataMasking(list);
		// The batch goes out as one JSON-array message with one shared timestamp. An empty list
		// sends "[]".
		StringBuilder buf = new StringBuilder("[");
		long msgTime = SysDate.currentTime();
		for(Message message : list){
			message.setMsgTime(msgTime);
			buf.append(message.toString()).append(",");
		}
		String data = buf.toString();
		// Two messages {a} and {b} give [{a},{b}].
		data = (list.isEmpty() ? data : data.substring(0,data.length()-1))+"]";
		send(data);
	}

	private static class ProducerData {
		private final String topic;
		private final Properties properties;
		
		public ProducerData(final String topic, final Properties properties) {
			this.topic = topic;
			this.properties = properties;
		}
	}
	
	private static class KafkaProducerFactory implements ProducerFactory<KafkaProducer, ProducerData> {

		@Override
		public KafkaProducer createProducer(final String name, final ProducerData data) {
			return new KafkaProducer(name, data.topic, data.properties);
		}
		
	}

}
