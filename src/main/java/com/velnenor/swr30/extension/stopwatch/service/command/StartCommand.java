/*
 * Parcelable command that carries the count to resume from and, when executed in the service,
 * calls startStopWatch with it. The count is the only parcel content, so writeToParcel and the
 * Parcel constructor must stay in step.
 */
package com.velnenor.swr30.extension.stopwatch.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.velnenor.swr30.extension.stopwatch.service.StopWatchService;

public class StartCommand extends IntentCommand {

    public static final Parcelable.Creator<StartCommand> CREATOR = new Parcelable.Creator<StartCommand>() {

        @Override
        public StartCommand createFromParcel(Parcel source) {
            return new StartCommand(source);
        }

        @Override
        public StartCommand[] newArray(int size) {
            return new StartCommand[size];
        }
    };

    private final long mTimeAlreadyCounted;

    public StartCommand(Parcel in) {
        // Reads the single long that writeToParcel wrote.
        mTimeAlreadyCounted = in.readLong();
    }

    public StartCommand(long timeCounted) {

        mTimeAlreadyCounted = timeCounted;
    }

    protected void executeCommand(StopWatchService service) {
        service.startStopWatch(mTimeAlreadyCounted);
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

        dest.writeLong(mTimeAlreadyCounted);

    }
}
