/*
 * Process-wide setup: keeps the application context in a static field, registers the User subclass
 * before initializing Parse with the id and server from AppUtils, then sets Parse defaults,
 * Facebook login, a push subscription and a process lifecycle observer.
 */
package com.wl.usrapp;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import app.api.AppUtils;
import app.order.User;

import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseUser;

public class App extends Application {

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        MultiDex.install(this);

        ParseObject.registerSubclass(User.class);

        Parse.Configuration.Builder parseConfig = new Parse.Configuration.Builder(this)
                .applicationId(AppUtils.getAppId())
                .server(AppUtils.getServerUrl());
        Parse.initialize(parseConfig.build());

        // With automatic users on, Parse supplies an anonymous current user when nobody is logged
        // in.
        ParseUser.enableAutomaticUser();

        ParseACL defaultACL = new ParseACL();

        // An empty default ACL with current-user access makes new objects readable and writable by
        // their creator only.
        ParseACL.setDefaultACL(defaultACL, true);

        ParseFacebookUtils.initialize(getApplicationContext());

        ParsePush.subscribeInBackground("freshbytes.baodimsum");

        ProcessLifecycleOwner.get().getLifecycle().addObserver(new ApplicationLifeCycle());
    }
}
