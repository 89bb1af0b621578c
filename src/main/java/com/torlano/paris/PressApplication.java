package com.torlano.paris;

import android.app.Application;

import com.torlano.library.model.Model;

/**
 * The French edition's start: the library's Model, with this edition's settings, begins loading.
 */
public class PressApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Model.init(this, new App()).load();
    }
}
