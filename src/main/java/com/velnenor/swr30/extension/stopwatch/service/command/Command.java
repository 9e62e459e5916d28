/*
 * Base command whose execute and cancel hooks do nothing until a subclass overrides them.
 */
package com.velnenor.swr30.extension.stopwatch.service.command;

import android.content.Context;

public class Command {

    protected void execute(Context context) {
        /* do nothing */
    }

    protected void cancel() {
        /* do nothing */
    }
}
