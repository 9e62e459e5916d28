package com.velnenor.swr30.extension.stopwatch.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

/**
 * A command that travels to a service inside an intent and is executed there.
 */
public abstract class IntentCommand extends Command implements Parcelable {

    private static final String EXTRA_COMMAND = "command";

    /**
     * @return The intent that starts the service which executes this command.
     */
    protected abstract Intent createIntent(Context context);

    /**
     * Puts this command into its intent and starts the service with it.
     */
    public void start(Context context) {
        Intent intent = createIntent(context);
        intent.putExtra(EXTRA_COMMAND, this);
        context.startService(intent);
    }

    /**
     * Takes the command out of the intent and executes it on the given service. An intent without
     * a command does nothing.
     */
    public static void executeFromIntent(Context context, Intent intent) {
        // An intent that crossed a process boundary needs this app's class loader to find the
        // command's CREATOR.
        intent.setExtrasClassLoader(IntentCommand.class.getClassLoader());
        IntentCommand command = intent.getParcelableExtra(EXTRA_COMMAND);
        if (command != null) {
            command.execute(context);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
