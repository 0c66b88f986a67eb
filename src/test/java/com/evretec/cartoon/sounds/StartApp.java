package com.evretec.cartoon.sounds;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: hands the host the real services to bind, starts the
 * launcher activity and prints what the screen shows. Not a test; the README names the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Hands the host the real services the screen binds, then creates, starts and resumes it. */
    static ActivityController<Audio156030> start(Class<? extends Service>... services) {
        Application app = RuntimeEnvironment.getApplication();
        String[] actions = {"com.evretec.cartoon.sounds.soundboard.action.START",
                "com.evretec.cartoon.sounds.AudioCache.action.START"};
        for (int i = 0; i < services.length; i++) {
            ComponentName component = new ComponentName(app, services[i]);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(actions[i], null, app, services[i]), component,
                    Robolectric.buildService(services[i]).create().get().onBind(null));
        }
        return Robolectric.buildActivity(Audio156030.class).setup();
    }

    @Test
    public void start() {
        Audio156030 screen = start(SoundboardService.class, AudioCacheService.class).get();

        System.out.println(screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText());
        }
    }
}
