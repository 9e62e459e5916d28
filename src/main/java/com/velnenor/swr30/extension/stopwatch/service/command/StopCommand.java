/*
 * Parcelable command with no state that stops the stopwatch when executed in the service; its
 * parcel form is empty in both directions.
 */
package com.velnenor.swr30.extension.stopwatch.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.velnenor.swr30.extension.stopwatch.service.StopWatchService;

public class StopCommand extends IntentCommand {


    public static final Parcelable.Creator<StopCommand> CREATOR = new Parcelable.Creator<StopCommand>() {

        @Override
        public StopCommand createFromParcel(Parcel source) {
            return new StopCommand(source);
        }

        @Override
        public StopCommand[] newArray(int size) {
            return new StopCommand[size];
        }
    };

    /**
     * Nothing to read, since writeToParcel writes nothing.
     */
    public StopCommand(Parcel in) {
        /* do nothing */
    }

    public StopCommand() {
        /* do nothing */
    }

    protected void executeCommand(StopWatchService service) {
        service.stopStopWatch();
    }

    @Override
    protected Intent createIntent(Context context) {
        // Targets StopWatchService so the command is executed there.
        return new Intent(context, StopWatchService.class);
    }

    @Override
    protected void execute(Context context) {
        // The context must be the StopWatchService instance, otherwise the cast throws
        // ClassCastException.
        executeCommand((StopWatchService) context);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
