/*
 * Runs a provider's commands against an NFC tag on an AsyncTask worker thread and reports progress
 * and the outcome to a ReadCallback on the main thread. doInBackground delegates to runCommands,
 * which connects the tag technology and executes each command through the chip's TagExecutor. It
 * then folds the provider and executor logs into a TagResult. Progress flows from the executor's
 * ProgressListener through publishProgress to onProgressUpdate, and the result flows through
 * onPostExecute to deliverResult.
 */
package app.nfc;

import app.log.Logger;
import util.NfcTags;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.AsyncTask;

import java.io.IOException;

public class TagReadTask extends AsyncTask<Tag, Integer, TagReadTask.TagResult> {
    boolean closed = false;
    ReadCallback listener;
    CommandProvider provider;
    TagTechnology tagTechnology;

    public interface ReadCallback {
        void onResult(boolean success, String message, String log, CommandProvider provider);

        void onProgress(int progress, int total);
    }

    public TagReadTask(ReadCallback listener, CommandProvider provider) {
        this.listener = listener;
        this.provider = provider;
    }

    /**
     * Starts at 1 for the step counted right after the commands are fetched, so three commands of
     * cost 1 give a total of 4 and progress reads 1 of 4 before any command runs.
     */
    private int sumCommandCosts(TagExecutor executor, HexUtil.ResponseMatcher[] commands) {
        int sum = 1;
        for (HexUtil.ResponseMatcher rm : commands)
            sum += executor.commandCost(rm);
        return sum;
    }

    private void closeTechnology() {
        try {
            if (tagTechnology != null) {
                tagTechnology.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * msg names the current stage, so an exception without its own message still reports where it
     * happened. The command-failure and exception paths close the technology through
     * closeTechnology, and the success path closes it directly.
     */
    protected TagResult runCommands(Tag... params) {
        String msg = "preparing ";
        tagTechnology = NfcTags.technologyOf(params[0]);
        TagExecutor executor = NfcTags.executorOf(params[0]);

        if (executor == null) {
            return new TagResult("null executor", "chip: " + HexUtil.toHex(params[0].getId()));
        }

        try {
            // Closing before connect resets any connection left open on this technology object.
            tagTechnology.close();
            tagTechnology.connect();
            msg = "after connect... ";

            TagExecutor.ProgressListener progressListener = new TagExecutor.ProgressListener() {
                int total = 0;
                int progress = 0;

                @Override
                public boolean isCancelled() {
                    // Lets executors poll the task's cancellation state while they run.
                    return TagReadTask.this.isCancelled();
                }

                @Override
                public void addProgress(int value) {
                    progress += value;
                    // Sends the running sum, not the increment, together with the total set
                    // earlier.
                    TagReadTask.this.publishProgress(progress, total);
                }

                @Override
                public void setTotal(int value) {
                    total = value;
                }
            };

            if (tagTechnology.isConnected()) {
                msg = "getting commands... ";
                HexUtil.ResponseMatcher[] commands = provider.getCommands(executor);
                progressListener.setTotal(sumCommandCosts(executor, commands));

                progressListener.addProgress(1);
                msg = "";

                for (HexUtil.ResponseMatcher command : commands) {
                    // Null entries are skipped. The first command that fails stops the run, and
                    // the executor's status becomes the result message.
                    if (command != null && !executor.executeCommand(command, progressListener)) {
                        msg = executor.status;
                        closeTechnology();
                        return new TagResult(msg, provider.getLog() + executor.getLog());
                    }
                }

                msg = "pre close:";
                tagTechnology.close();
            } else {
                return new TagResult("not connected", executor.getLog());
            }
        } catch (IOException e) {
            closeTechnology();
            // Uses the exception message when there is one, otherwise the stage text in msg; the
            // log also gets the stack trace.
            return new TagResult(e.getMessage() != null ? e.getMessage() : msg, "cmd: " + provider.getLog() + executor.getLog() + "\n" + Logger.stackTraceOf(e));
        } catch (Exception e) {
            closeTechnology();
            return new TagResult(msg, "cmd: " + provider.getLog() + executor.getLog() + "\n" + Logger.stackTraceOf(e));
        }

        // On success the combined log serves as both the message and the log.
        return new TagResult(true, provider.getLog() + executor.getLog(), provider.getLog() + executor.getLog());
    }

    protected void deliverResult(TagResult result) {
        // With no listener the result is dropped and super.onPostExecute is never reached.
        if (listener == null) {
            return;
        }

        if (result != null)
            listener.onResult(result.success, result.message, result.log, provider);

        super.onPostExecute(result);
    }

    @Override
    protected TagResult doInBackground(Tag... params) {
        return runCommands(params);
    }

    protected void publishProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        // Values arrive as progress then total from addProgress; calls with fewer than two values
        // are ignored.
        if (listener != null && values.length >= 2)
            listener.onProgress(values[0], values[1]);
    }

    @Override
    protected void onPostExecute(TagResult o) {
        deliverResult(o);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        publishProgressUpdate(values);
    }

    class TagResult {
        public boolean success = false;
        public String message;
        String log;

        /**
         * Leaves success false, so this constructor builds failure results.
         */
        public TagResult(String message, String log) {
            this.message = message;
            this.log = log;
        }

        public TagResult(boolean success, String message, String log) {
            this.success = success;
            this.message = message;
            this.log = log;
        }
    }
}
