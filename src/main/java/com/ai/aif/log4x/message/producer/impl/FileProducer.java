/*
 * Appends log messages as lines to a file named after the current server, inside a given
 * directory. getFileProducer works out the path and settings and passes them to
 * AbstractProducer.getProducer, whose factory creates the parent directories and opens the stream,
 * buffered or not. Each produce call masks and timestamps the messages, turns them into one
 * bracketed line, and writes that line and a separator under the instance lock. When locking is
 * on, each write also takes an exclusive lock on the whole file through its FileChannel.
 */
package com.ai.aif.log4x.message.producer.impl;

import com.ai.aif.log4x.common.datetime.SysDate;
import com.ai.aif.log4x.logging.tinylog.Logger;
import com.ai.aif.log4x.message.format.Message;
import com.ai.aif.log4x.message.producer.AbstractProducer;
import com.ai.aif.log4x.message.producer.ProducerException;
import com.ai.aif.log4x.message.producer.ProducerFactory;
import com.ai.aif.log4x.util.DataMask;
import com.ai.aif.log4x.util.FileUtils;
import com.ai.aif.log4x.util.RuntimeUtils;
import com.ai.aif.log4x.util.Strings;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.List;

public class FileProducer extends AbstractProducer {
    private static final ProducerFactory FACTORY = new FileProducerFactory();
    /**
     * Encoded once, so every line ends with the platform line separator in UTF-8.
     */
    private static final byte[] endOfLine = Strings.toUTF8Bytes(Strings.LINE_SEPARATOR);

    protected String fileName = null;
    public static final String fileExtension = ".log";
    protected volatile OutputStream os;
    protected final boolean isAppend;
    protected final boolean isLocking;
    protected final boolean isBuffered;
    protected final int bufferSize;

    protected boolean immediateFlush = false;

    protected FileProducer(final String type, final String fileName, final OutputStream os, final boolean append, final boolean locking, final int bufferSize) {
        super(type);
        this.fileName = fileName;
        this.os = os;
        this.isAppend = append;
        this.isLocking = locking;
        this.bufferSize = bufferSize;
        // A buffer size of -1 is the factory's marker for unbuffered output, so isBuffered is
        // derived from it rather than passed in.
        this.isBuffered = bufferSize != -1;
    }

    public static FileProducer getFileProducer(String type, final String fileDir, final boolean append, final boolean locking, final boolean bufferedIo, final int bufferSize) {

        // Locking requires the raw FileOutputStream, so it is disabled for buffered output
        boolean fileLocking = locking;
        // Example: locking true with bufferedIo true gives fileLocking false, because write casts
        // the stream to FileOutputStream and a BufferedOutputStream would fail that cast.
        if (locking && bufferedIo) {
            fileLocking = false;
        }

        // For directory logs and server name srv1, the path is logs, then FileUtils.SEPARATOR,
        // then srv1.log.
        String fileName = fileDir + FileUtils.SEPARATOR + RuntimeUtils.getCurrServerName() + fileExtension;

        return (FileProducer) AbstractProducer.getProducer(type, FACTORY, new ProducerData(fileName, append, fileLocking, bufferedIo, bufferSize));
    }

    /**
     * The method is synchronized, so writes from threads in this JVM never overlap. The file lock
     * also keeps out other processes that lock the same file.
     */
    protected synchronized void write(final byte[] bytes, final int offset, final int length) {
        if (isLocking) {
            final FileOutputStream fos = (FileOutputStream) getOutputStream();
            final FileChannel channel = fos.getChannel();
            try {
                // Lock the whole file. This could be optimized to only lock from the current file position.
                // Note that locking may be advisory on some systems and mandatory on others, so locking just the
                // section to be written isn't correct. See FileChannel.lock for more details.
                final FileLock lock = channel.lock(0, Long.MAX_VALUE, false);
                try {
                    writeToStream(bytes, offset, length);
                } finally {
                    // Released in finally, so a failed write does not leave the file locked.
                    lock.release();
                }
            } catch (final IOException ex) {
                throw new ProducerException("Unable to obtain lock on " + getName(), ex);
            }
        } else {
            writeToStream(bytes, offset, length);
        }
    }

    private void writeToStream(final byte[] bytes, final int offset, final int length) {
        try {
            os.write(bytes, offset, length);
        } catch (IOException ex) {
            // The IOException is wrapped with the producer name, so callers of produce can see
            // which stream failed.
            String msg = "Error writing to stream " + getName();
            throw new ProducerException(msg, ex);
        }
    }

    @Override
    public void releaseSub() {
        close();
    }


    public boolean isOpen() {
        return getCount() > 0;
    }

    protected OutputStream getOutputStream() {
        return os;
    }

    protected void setOutputStream(final OutputStream os) {
        // The current stream is closed before it is replaced, so a caller must not go on using the
        // old one.
        close();
        this.os = os;
    }

    protected void write(final byte[] bytes) {
        write(bytes, 0, bytes.length);
    }

    protected void writeEndOfLine() {
        write(endOfLine);
    }

    protected synchronized void close() {
        final OutputStream stream = this.os; // access volatile field only once per method
        try {
            // A null stream is skipped, and an IOException on close is logged rather than thrown,
            // so releasing never fails on a bad stream.
            if (stream != null) {
                stream.close();
            }
        } catch (final IOException ex) {
            Logger.error("Unable to close stream " + getName() + ". " + ex);
        }
    }

    public synchronized void flush() {
        try {
            // With a BufferedOutputStream this pushes pending bytes to the file. produce does not
            // call it, so buffered lines reach the file only on flush, on close, or when the
            // buffer fills.
            this.os.flush();
        } catch (final IOException ex) {
            final String msg = "Error flushing stream " + getName();
            throw new ProducerException(msg, ex);
        }
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isAppend() {
        return isAppend;
    }

    public boolean isLocking() {
        return isLocking;
    }

    public boolean isBuffered() {
        return isBuffered;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    @Override
    public void produce(Message message) {
        // 过滤数据
        DataMask.dataMasking(message);
        message.setMsgTime(SysDate.currentTime());
        // A message that renders as {a} gives the line [{a}], the same line that a one-element
        // list produces.
        String data = "["+message.toString()+"]";
        // One lock over the line and its end, so lines from two threads do not interleave.
        synchronized (this) {
            this.write(getBytes(data));
            this.writeEndOfLine();
        }
    }

    @Override
    public void produce(List<Message> list) {
        // 过滤数据
        DataMask.dataMasking(list);

        StringBuffer buf = new StringBuffer("[");
        // One time value is taken for the whole batch, so every message in it gets the same
        // msgTime.
        long msgTime = SysDate.currentTime();
        for(Message message : list){
            message.setMsgTime(msgTime);
            buf.append(message.toString()).append(",");
        }
        // Example: messages {a} and {b} build "[{a},{b}," here. The next step drops the last comma
        // and adds the bracket, giving "[{a},{b}]".
        String data = buf.toString();
        // This removes the trailing comma. An empty list gives the line "[]".
        data = (list.isEmpty() ? data : data.substring(0,data.length()-1))+"]";
        // One lock over the line and its end, so lines from two threads do not interleave.
        synchronized (this) {
            this.write(getBytes(data));
            this.writeEndOfLine();
        }
    }

    private static class ProducerData {
        private String fileName;
        private final boolean append;
        private final boolean locking;
        private final boolean bufferedIO;
        private final int bufferSize;

        public ProducerData(final String fileName, final boolean append, final boolean locking, final boolean bufferedIO, final int bufferSize) {
            this.fileName = fileName;
            this.append = append;
            this.locking = locking;
            this.bufferedIO = bufferedIO;
            this.bufferSize = bufferSize;
        }
    }

    private static class FileProducerFactory implements ProducerFactory<FileProducer, ProducerData> {
        @Override
        public FileProducer createProducer(final String type, final ProducerData data) {
            File file = new File(data.fileName);
            File parent = file.getParentFile();
            // The result of mkdirs is not used. If the directory still does not exist, opening the
            // stream below fails with FileNotFoundException.
            if (null != parent && !parent.exists()) {
                parent.mkdirs();
            }
            try {
                OutputStream os = new FileOutputStream(data.fileName, data.append);
                int bufferSize = data.bufferSize;
                if (data.bufferedIO) {
                    os = new BufferedOutputStream(os, bufferSize);
                } else {
                    // -1 marks unbuffered output, so the constructor sets isBuffered to false and
                    // getBufferSize reports -1.
                    bufferSize = -1;
                }

                return new FileProducer(type, data.fileName, os, data.append, data.locking, bufferSize);
            } catch (final FileNotFoundException ex) {
                // On failure the error is logged and null is returned instead of an exception.
                Logger.error("FileProducer (" + type + ") " + ex);
                return null;
            }
        }
    }


}
