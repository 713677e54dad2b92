/*
 * Runs one traced request from start to end and shows what was written. It clears this server's
 * output file and records a service call with a SQL call inside it. The trace context goes as a
 * string to a second thread, which records the remote call, and then the output is flushed and
 * printed.
 */
import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.message.format.Trace;
import com.ai.aif.log4x.message.manager.TraceManager;
import com.ai.aif.log4x.util.RuntimeUtils;

import java.io.File;
import java.nio.file.Files;

/**
 * An application traced with log4x: a service call with a nested SQL call, whose context is handed
 * to a "remote" service. Its settings are example/log4x.json.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // The file sits under the configured data directory and takes this server's name. A
        // relative data directory, such as the default "log4x", is resolved against the working
        // directory.
        File output = new File(Log4xManager.config().getDataDir(), RuntimeUtils.getCurrServerName() + ".log");
        // Lines from earlier runs are removed, so the printout shows only this run's traces.
        Files.deleteIfExists(output.toPath());

        TraceManager traces = new TraceManager();
        Trace service = traces.getTrace();
        service.setServiceName("OrderSV.create");
        service.setCallType("PS");
        // The service call is started before the SQL call below, so it stays open while that call
        // runs.
        traces.startTrace(service);

        Trace sql = traces.getTrace();
        sql.setCallType("DA");
        sql.setSql("insert into orders (id, item) values (?, ?)");
        traces.startTrace(sql);
        // Parameter indexes start at 1, as in JDBC; fillSqlParam then attaches the collected
        // values to the SQL trace.
        traces.addSqlParam(1, "1001");
        traces.addSqlParam(2, "book");
        traces.fillSqlParam(sql);
        traces.finishTrace(true);

        // The context string goes to the remote side with the request; a thread stands in for it.
        String context = traces.getTraceContextString();
        // The remote side gets a TraceManager of its own and only the context string, as a
        // separate process would.
        Thread remote = new Thread(() -> {
            TraceManager remoteTraces = new TraceManager();
            remoteTraces.resetTraceContext(context);
            Trace payment = remoteTraces.getTrace();
            payment.setServiceName("PaySV.charge");
            payment.setCallType("PS");
            remoteTraces.startTrace(payment);
            remoteTraces.finishTrace(true);
        });
        remote.start();
        // Waiting here ensures the remote trace is finished before the outer service call ends and
        // before the file is read.
        remote.join();
        // This closes the service call started at the top, so that call spans both the SQL call
        // and the remote call.
        traces.finishTrace(true);

        // Writes the buffered output now; the exit hook would do it too.
        Log4xManager.client().resetConfig();
        System.out.println("Context handed on: " + context);
        System.out.println("Traces written to " + output.getAbsolutePath() + ":");
        for (String line : Files.readAllLines(output.toPath())) {
            System.out.println(line);
        }
    }
}
