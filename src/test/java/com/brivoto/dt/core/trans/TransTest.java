/*
 * Runs small transformations built from test steps whose processRow hands off to a lambda, and
 * checks row flow, step order, error routing, stopping, and the begin and end rule scripts. Each
 * Trans is started with execute on an input message and, in most tests, awaited through a Recorder
 * listener whose latch opens on transFinished. A source step first puts the trans's input data and
 * then its own rows, so sinks see the input first, and a step returns false once it has no more
 * work. Step counters and status are read after the run through the trans's steps list.
 */
package com.brivoto.dt.core.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brivoto.dt.core.bean.GeneralMessage;
import com.brivoto.dt.core.bean.Message;
import com.brivoto.dt.core.bean.MessageHeader;
import com.brivoto.dt.core.exceptions.DTException;
import com.brivoto.dt.core.step.BaseStep;
import com.brivoto.dt.core.step.BaseStepMeta;
import com.brivoto.dt.core.step.ErrorStepMeta;
import com.brivoto.dt.core.step.IStep;
import com.brivoto.dt.core.step.IStepMeta;
import com.brivoto.dt.core.step.Line;
import com.brivoto.dt.core.step.StepIntegration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TransTest {

    /**
     * One call of a step's processRow: true means keep calling, false means the step is done.
     */
    interface Processor {
        boolean process(BaseStep step, Message<?> msg) throws DTException;
    }

    /** A caller's own step: its processRow is the given processor. */
    static class TestStepMeta extends BaseStepMeta {
        /**
         * Marked transient so that Java serialization of the meta skips the lambda.
         */
        private final transient Processor processor;

        TestStepMeta(String code, Processor processor) {
            setStepCode(code);
            this.processor = processor;
        }

        @Override
        public IStep getStep(IStepMeta stepMeta, TransMeta transMeta, Trans trans) {
            // The anonymous step passes itself to the lambda, which can then put rows or errors
            // and reach the trans.
            return new BaseStep(stepMeta, transMeta, trans) {
                @Override
                public boolean processRow(IStepMeta meta, Message<?> msg) throws DTException {
                    return processor.process(this, msg);
                }
            };
        }
    }

    static GeneralMessage message(String body) {
        return new GeneralMessage(new MessageHeader(), body);
    }

    /** Hands on the trans's input, then one own row a call. */
    static TestStepMeta source(String code, String... rows) {
        // Starts at -1 so the first call puts the input data. With rows "a" and "b", the calls put
        // the input, then a, then b, and the fourth call, where i equals rows.length, returns
        // false.
        AtomicInteger next = new AtomicInteger(-1);
        return new TestStepMeta(code, (step, msg) -> {
            int i = next.getAndIncrement();
            if (i == rows.length) {
                return false;
            }
            step.putRow(i < 0 ? step.getTrans().getInputData() : message(rows[i]));
            return true;
        });
    }

    static TestStepMeta exclaim(String code) {
        return new TestStepMeta(code, (step, msg) -> {
            // A null message ends the step; otherwise the body gets "!" appended and the same
            // message is passed on.
            if (msg == null) {
                return false;
            }
            ((GeneralMessage) msg).setBody(msg.getBody() + "!");
            step.putRow(msg);
            return true;
        });
    }

    static TestStepMeta collect(String code, List<Object> into) {
        return new TestStepMeta(code, (step, msg) -> {
            if (msg != null) {
                into.add(msg.getBody());
            }
            // The step stops once no message arrives.
            return msg != null;
        });
    }

    static class Recorder implements TransListener {
        /**
         * Counts each event by name so a test can check that every one fired exactly once.
         */
        final Map<String, Integer> heard = Collections.synchronizedMap(new HashMap<>());
        /**
         * Opened by transFinished; run waits on it for up to 20 seconds.
         */
        final CountDownLatch finished = new CountDownLatch(1);

        public void transStarted(Trans trans) { heard.merge("started", 1, Integer::sum); }

        public void transActive(Trans trans) { heard.merge("active", 1, Integer::sum); }

        public void transFinished(Trans trans) {
            heard.merge("finished", 1, Integer::sum);
            finished.countDown();
        }
    }

    static Recorder run(Trans trans, String input) throws Exception {
        Recorder recorder = new Recorder();
        trans.addTransListener(recorder);
        // execute can return before the steps are done, so results are read only after the latch
        // opens.
        trans.execute(message(input));
        assertTrue("trans did not finish", recorder.finished.await(20, TimeUnit.SECONDS));
        return recorder;
    }

    static IStep step(Trans trans, String code) {
        // Finds the running step by its code, and fails the test on an unknown code.
        for (StepIntegration combi : trans.steps) {
            if (combi.stepCode.equals(code)) {
                return combi.step;
            }
        }
        throw new AssertionError(code);
    }

    @Test
    public void normalModeRunsRowsThroughEveryStepInOrder() throws Exception {
        List<Object> rows = Collections.synchronizedList(new ArrayList<>());
        IStepMeta source = source("source", "a", "b");
        IStepMeta exclaim = exclaim("exclaim");
        IStepMeta collect = collect("collect", rows);
        Trans trans = new Trans(1L, new TransMeta(TransType.Normal, Arrays.asList(source, exclaim, collect),
                Arrays.asList(new Line(source, exclaim), new Line(exclaim, collect))));

        Recorder recorder = run(trans, "in");

        // The source puts "in" and then "a" and "b", exclaim appends "!" to each, and collect
        // receives all three in that order.
        assertEquals(Arrays.asList("in!", "a!", "b!"), rows);
        assertEquals(TransStatus.FINISHED, trans.getStatus());
        Map<String, Integer> once = new HashMap<>();
        once.put("started", 1);
        once.put("active", 1);
        once.put("finished", 1);
        assertEquals(once, recorder.heard);
        // Three rows in all: the input plus two own rows, counted on each side of every line.
        assertEquals(3, step(trans, "source").getRowsOutput());
        assertEquals(3, step(trans, "exclaim").getRowsInput());
        assertEquals(3, step(trans, "exclaim").getRowsOutput());
        assertEquals(3, step(trans, "collect").getRowsInput());
    }

    @Test
    public void singleThreadedModesSortStepsIntoFlowOrder() throws Exception {
        for (TransType type : Arrays.asList(TransType.SingleThreaded, TransType.SerialSingleThreaded)) {
            List<Object> rows = new ArrayList<>();
            IStepMeta source = source("source", "a", "b");
            IStepMeta exclaim = exclaim("exclaim");
            IStepMeta collect = collect("collect", rows);
            IStepMeta idle = collect("idle", new ArrayList<>());
            // The metas are listed backwards, with an unconnected idle step added, and the
            // single-threaded modes must still order the steps along the lines.
            Trans trans = new Trans(2L, new TransMeta(type, new ArrayList<>(Arrays.asList(collect, idle, exclaim, source)),
                    Arrays.asList(new Line(source, exclaim), new Line(exclaim, collect))));

            run(trans, "in");

            assertEquals(type.name(), Arrays.asList("in!", "a!", "b!"), rows);
            assertEquals(TransStatus.FINISHED, trans.getStatus());
            List<String> order = new ArrayList<>();
            trans.steps.forEach(combi -> order.add(combi.stepCode));
            assertTrue(order.toString(), order.indexOf("source") < order.indexOf("exclaim")
                    && order.indexOf("exclaim") < order.indexOf("collect"));
        }
    }

    @Test
    public void errorRowsReachOnlyTheErrorStepAndItsSuccessor() throws Exception {
        // Every TransType runs the same graph.
        for (TransType type : TransType.values()) {
            List<Object> good = Collections.synchronizedList(new ArrayList<>());
            List<Object> bad = Collections.synchronizedList(new ArrayList<>());
            IStepMeta source = source("source", "bad1", "ok", "bad2");
            IStepMeta route = new TestStepMeta("route", (step, msg) -> {
                if (msg == null) {
                    return false;
                }
                if (msg.getBody().toString().startsWith("bad")) {
                    // putError sends a row only along the line to the error step, and putRow along
                    // the other lines, so "bad" rows reach the bad sink only through error.
                    step.putError(msg);
                } else {
                    step.putRow(msg);
                }
                return true;
            });
            ErrorStepMeta error = new ErrorStepMeta();
            error.setStepCode("error");
            IStepMeta goodSink = collect("good", good);
            IStepMeta badSink = collect("bad", bad);
            Trans trans = new Trans(3L, new TransMeta(type, Arrays.asList(source, route, goodSink, error, badSink),
                    Arrays.asList(new Line(source, route), new Line(route, goodSink), new Line(route, error),
                            new Line(error, badSink))));

            run(trans, "in");

            // "in" does not start with bad, so good receives "in" and "ok", bad receives bad1 and
            // bad2, and route counts two errors.
            assertEquals(type.name(), Arrays.asList("in", "ok"), good);
            assertEquals(type.name(), Arrays.asList("bad1", "bad2"), bad);
            assertEquals(2, step(trans, "route").getErrors());
        }
    }

    @Test
    public void aFailingStepStopsTheTrans() throws Exception {
        IStepMeta source = source("source", "a", "b");
        IStepMeta failing = new TestStepMeta("failing", (step, msg) -> {
            // Every row throws, so the first row that reaches this step stops the trans.
            throw new DTException("broken row");
        });
        IStepMeta collect = collect("collect", new ArrayList<>());
        Trans trans = new Trans(4L, new TransMeta(TransType.Normal, Arrays.asList(source, failing, collect),
                Arrays.asList(new Line(source, failing), new Line(failing, collect))));

        run(trans, "in");

        // The error message names the failing step in brackets and carries the exception's text,
        // and every step ends stopped.
        assertTrue(trans.getErrorMsg(), trans.getErrorMsg().contains("[failing]"));
        assertTrue(trans.getErrorMsg(), trans.getErrorMsg().contains("broken row"));
        assertEquals(TransStatus.STOPPED, trans.getStatus());
        for (StepIntegration combi : trans.steps) {
            assertTrue(combi.stepCode, combi.step.isStopped());
        }
    }

    @Test
    public void stopAllFromOutsideLeavesTheTransStopped() throws Exception {
        // It never returns false, so this trans can only end from outside.
        IStepMeta endless = new TestStepMeta("endless", (step, msg) -> {
            step.putRow(message("row"));
            return true;
        });
        IStepMeta collect = collect("collect", Collections.synchronizedList(new ArrayList<>()));
        Trans trans = new Trans(8L, new TransMeta(TransType.Normal, Arrays.asList(endless, collect),
                Arrays.asList(new Line(endless, collect))));
        Recorder recorder = new Recorder();
        trans.addTransListener(recorder);
        trans.execute(message("in"));
        // Waits until at least one row has arrived, so stopAll hits a running trans and not one
        // that is still starting.
        while (step(trans, "collect").getRowsInput() == 0) {
            Thread.sleep(10);
        }

        // After stopAll the listener still hears finished, and the status is STOPPED rather than
        // FINISHED.
        trans.stopAll();

        assertTrue("trans did not finish", recorder.finished.await(20, TimeUnit.SECONDS));
        assertEquals(TransStatus.STOPPED, trans.getStatus());
    }

    @Test
    public void metaFindsStepsByCodeAndPredecessorsThroughACycle() {
        IStepMeta a = source("a");
        IStepMeta b = exclaim("b");
        IStepMeta c = exclaim("c");
        // The lines b to c and c to b form a cycle that findPrevious has to get through; the list
        // is modifiable because addLine below extends the meta's lines.
        TransMeta meta = new TransMeta(TransType.SingleThreaded, Arrays.asList(a, b, c),
                new ArrayList<>(Arrays.asList(new Line(b, c), new Line(c, b))));

        assertEquals(c, meta.getStep("c"));
        // a has no line yet, so it does not come before c; after a to b is added, the path a, b, c
        // makes it a predecessor.
        assertFalse(meta.findPrevious(c, a));
        meta.addLine(new Line(a, b));
        assertTrue(meta.findPrevious(c, a));
    }

    /**
     * Script source for the begin rule: when it runs, it stores the trans status under 'begin' in
     * the meta's props and returns true.
     */
    static final String BEGIN_RULE = "import com.brivoto.dt.core.trans.*\n"
            + "class BeginRule implements ITransHandler {\n"
            + "  boolean execute(Trans trans) { trans.transMeta.props.put('begin', trans.status.name()); true }\n"
            + "}";
    static final String END_RULE = "import com.brivoto.dt.core.trans.*\n"
            + "class EndRule implements ITransHandler {\n"
            + "  boolean execute(Trans trans) { trans.transMeta.props.put('end', trans.status.name()); true }\n"
            + "}";

    @Test
    public void beginAndEndRulesRunAroundTheTrans() throws Exception {
        IStepMeta source = source("source");
        IStepMeta collect = collect("collect", new ArrayList<>());
        TransMeta meta = new TransMeta(TransType.Normal, Arrays.asList(source, collect),
                Arrays.asList(new Line(source, collect)));
        // The last two arguments are the begin and end rule scripts.
        meta.transInfo("t1", "T1", "rules", BEGIN_RULE, END_RULE);
        Trans trans = new Trans(5L, meta);

        run(trans, "in");

        // The begin rule sees PREPARING, so it runs before the steps start; the end rule sees
        // FINISHED, so it runs after they are done.
        assertEquals(TransStatus.PREPARING.name(), meta.getProps().get("begin"));
        assertEquals(TransStatus.FINISHED.name(), meta.getProps().get("end"));
    }

    @Test
    public void aBeginRuleReturningFalseKeepsEveryStepFromRunning() throws Exception {
        List<Object> rows = new ArrayList<>();
        IStepMeta source = source("source", "a");
        IStepMeta collect = collect("collect", rows);
        TransMeta meta = new TransMeta(TransType.Normal, Arrays.asList(source, collect),
                Arrays.asList(new Line(source, collect)));
        // This begin rule returns false, and no end rule is set.
        meta.transInfo("t2", "T2", "denied", "import com.brivoto.dt.core.trans.*\n"
                + "class Deny implements ITransHandler { boolean execute(Trans trans) { false } }", null);
        Trans trans = new Trans(6L, meta);
        // A false begin rule makes execute throw its fixed message.
        try {
            trans.execute(message("in"));
            fail("a false begin rule must stop execute");
        } catch (DTException expected) {
            assertEquals("T2:任务开始前脚本执行失败!", expected.getMessage());
        }
        // Waits briefly so that any step that had started would have put a row by now; the empty
        // list and zero output show that none ran.
        Thread.sleep(200);
        assertTrue(rows.isEmpty());
        assertEquals(0, step(trans, "source").getRowsOutput());

        // A script that does not compile makes execute fail with a different fixed message, again
        // before any step runs.
        meta.transInfo("t2", "T2", "broken", "class Broken implements {", null);
        Trans broken = new Trans(7L, meta);
        try {
            broken.execute(message("in"));
            fail("a begin rule that does not compile must stop execute");
        } catch (DTException expected) {
            assertEquals("T2:任务开始前脚本编译失败!", expected.getMessage());
        }
        Thread.sleep(200);
        assertTrue(rows.isEmpty());
        assertEquals(0, step(broken, "source").getRowsOutput());
    }
}
