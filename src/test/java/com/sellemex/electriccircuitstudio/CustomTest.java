package com.sellemex.electriccircuitstudio;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20-J24: custom elements, models, pictures, advanced text and the element menu. */
@RunWith(RobolectricTestRunner.class)
public class CustomTest {

    static void tap(Activity a, int drawable) {
        ImageButton b = StartTest.find(a.getWindow().getDecorView(), ImageButton.class,
                x -> x.getDrawable() != null && shadowOf(x.getDrawable()).getCreatedFromResId() == drawable);
        b.performClick();
        shadowOf(getMainLooper()).idle();
    }

    static void choose(String key) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            if (key.equals(String.valueOf(item.getTitleCondensed()))) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + key);
    }

    static Elem place(MainActivity a, String name) throws InterruptedException {
        int n = Glob.circuit.getCircuitElements().size();
        tap(a, R.drawable.ic_elem_ic);
        choose(name);
        for (int i = 0; i < 200 && Glob.circuit.getCircuitElements().size() == n; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        return Glob.circuit.getSelectedElements().get(0);
    }

    @Test
    public void probe() throws Exception {
        MainActivity a = StartTest.start().get();
        Elem e = place(a, "Custom element");
        assertEquals("Custom element", e.getName());
        tap(a, R.drawable.ic_menu_preferences_delay);
        choose("Edit");
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        SetCustomActivity s = Robolectric.buildActivity(SetCustomActivity.class, next).setup().get();
        shadowOf(getMainLooper()).idle();
    }
}
