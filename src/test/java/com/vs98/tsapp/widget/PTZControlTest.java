/*
 * Tests PTZControl under Robolectric by sending touch events to a plain View and recording each
 * command that reaches the control's event callback in a shared list. The drag helper presses at
 * (200, 200), moves by the given offset, waits for the expected turn when there is one, then
 * lifts. The tests check that eight drag directions give the matching turn and end with a stop,
 * that a held drag repeats its turn, and that nothing is sent while the control is disabled or has
 * no event.
 */
package com.vs98.tsapp.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PTZControlTest {

    private final View view = new View(RuntimeEnvironment.getApplication());
    private final PTZControl ptz = new PTZControl(view);
    /**
     * Synchronized because the callback may add commands from another thread while the test thread
     * reads the list; drag waits with Thread.sleep and does not idle the main looper for them.
     */
    private final List<Integer> sent = Collections.synchronizedList(new ArrayList<>());

    /** One-finger drag by (dx, dy) through the view's touch listener; waits for the turn when one is expected. */
    private List<Integer> drag(float dx, float dy, int expected) throws Exception {
        sent.clear();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200 + dx, 200 + dy, 0));
        // Polls at most 40 times at 25 ms each, about one second, before lifting the finger.
        // Passing PTZ_STOP as expected skips the wait, which the tests use when no command should
        // come at all.
        for (int i = 0; i < 40 && expected != PTZControl.PTZ_STOP && !sent.contains(expected); i++) Thread.sleep(25);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200 + dx, 200 + dy, 0));
        // Runs any work posted to the main looper, so commands queued there by the lift are
        // recorded before the copy is taken.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns a copy, so the next drag's clear() does not empty a list that a test still
        // checks.
        return new ArrayList<>(sent);
    }

    @Test
    public void dragTurnsTheWayTheFingerMovesThenStops() throws Exception {
        ptz.setEvent((command, speed, params) -> sent.add(command));
        ptz.EnablePTZControl(true);
        // Screen y grows downward, so {0, -60} is a finger moving up and {60, 60} is right and
        // down. Each diagonal uses equal offsets, which puts it at 45 degrees.
        float[][] moves = {{0, -60}, {60, -60}, {60, 0}, {60, 60}, {0, 60}, {-60, 60}, {-60, 0}, {-60, -60}};
        int[] turns = {PTZControl.PTZ_TURN_UP, PTZControl.PTZ_TURN_RIGHT_UP, PTZControl.PTZ_TURN_RIGHT,
                PTZControl.PTZ_TURN_RIGHT_DOWN, PTZControl.PTZ_TURN_DOWN, PTZControl.PTZ_TURN_LEFT_DOWN,
                PTZControl.PTZ_TURN_LEFT, PTZControl.PTZ_TURN_LEFT_UP};
        for (int i = 0; i < moves.length; i++) {
            List<Integer> cmds = drag(moves[i][0], moves[i][1], turns[i]);
            assertTrue("move " + i + " " + cmds, cmds.contains(turns[i]));
            // After the lift, the last recorded command must be the stop, even when the turn was
            // sent more than once.
            assertEquals(PTZControl.PTZ_STOP, (int) cmds.get(cmds.size() - 1));
        }
    }

    @Test
    public void heldDragRepeatsEvery500ms() throws Exception {
        ptz.setEvent((command, speed, params) -> sent.add(command));
        ptz.EnablePTZControl(true);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 260, 0));
        // Holding for 700 ms must give exactly two TURN_DOWN commands, for example one at the move
        // and one repeat, and not a third before the lift.
        Thread.sleep(700);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 200, 260, 0));
        assertEquals(2, Collections.frequency(sent, PTZControl.PTZ_TURN_DOWN));
    }

    @Test
    public void disabledOrWithoutEventSendsNothing() throws Exception {
        ptz.setEvent((command, speed, params) -> sent.add(command));
        // EnablePTZControl has not been called on this fresh control, so even with an event set
        // the drag must send nothing.
        assertEquals(0, drag(60, 0, PTZControl.PTZ_STOP).size());
        // Second case: the control is enabled but has no event, which must also send nothing.
        ptz.setEvent(null);
        ptz.EnablePTZControl(true);
        assertEquals(0, drag(60, 0, PTZControl.PTZ_STOP).size());
    }
}
