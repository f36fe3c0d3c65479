/*
 * Base for requests that post a JSON body to one server URL through Ion. Each ion overload first
 * stamps the body with a "function" property naming the method that called ion, found by walking
 * the current thread's stack. It then either returns the builder for the caller to finish or
 * downloads the response into a file while a progress dialog shows.
 */
package com.example.contactmanager;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.future.ResponseFuture;

import java.io.File;

public abstract class ServerRequest {

    protected Context context;

    private String server;

    public ServerRequest(Context context, String server) {
        this.context = context;
        this.server = server;

    }

    // The QrService method is the frame right after ion, however many frames the runtime adds
    // before it.
    private String getCallerMethodName() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int i = 0;
        while (!stack[i].getMethodName().equals("ion")) i++;
        return stack[i + 1].getMethodName();
    }

    protected Builders.Any.F ion(JsonObject json) {
        String function = getCallerMethodName();

        json.addProperty("function", function);
        Log.d("Electron", "[ION] Function: " + function);

        return Ion.with(context)
                .load(server)
                .setJsonObjectBody(json);
    }

    protected ResponseFuture<File> ion(JsonObject json, ProgressDialog dialog, File file) {
        String function = getCallerMethodName();

        json.addProperty("function", function);
        Log.d("Electron", "[ION] Function: " + function);

        dialog.setMessage("Downloading...");

        return Ion.with(context)
                .load(server)
                .progressDialog(dialog)
                .setJsonObjectBody(json)
                .write(file);
    }
}
