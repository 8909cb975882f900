package com.sellemex.electriccircuitstudio;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import androidx.fragment.app.FragmentActivity;

/**
 * This activity owns the element menu button and the Properties, eye and Run/Stop tool buttons
 * that createButtons assigns.
 */
public class MainActivity extends FragmentActivity {
    private Button elementMenuButton;
    private ImageButton eyeButton;
    private SharedPreferences mainActivityPrefs;
    private ImageButton playButton;
    private ImageButton preferencesButton;

    /**
     * Builds the element and tool buttons for the current theme preference and Glob.mode.
     * mainActivityPrefs, elementMenuButton and Glob.mode must be non-null when this is called.
     * Every branch assigns preferencesButton, eyeButton and playButton.
     */
    public void createButtons() {
        // Only the exact value "Dark" selects the "_black" drawables. A missing key defaults to
        // "Light", and any other value falls through to the plain-drawable branches further down.
        // mainActivityPrefs must already be set, because it is dereferenced here before any null
        // check.
        if (mainActivityPrefs.getString("App theme", "Light").equals("Dark")) {
            // Glob.mode must be non-null. Only "Normal" gets the element bar and the editing
            // tools, "Book" adds page buttons, and "Calc" and any unrecognized mode get the same
            // reduced tool set.
            if (Glob.mode.equals("Normal")) {
                // Element ids run from 1 to 54 and each is used exactly once per theme. The dark
                // and light lists must carry the same ids and names.
                newElemButton(1, R.drawable.ic_elem_wire_black, "Wire");
                newElemButton(2, R.drawable.ic_elem_gnd_black, "Gnd");
                newElemButton(3, R.drawable.ic_elem_resistor_black, "Resistor");
                newElemButton(4, R.drawable.ic_elem_capacitor_black, "Capacitor");
                newElemButton(5, R.drawable.ic_elem_capacitor_polarized_black, "Polarized capacitor");
                newElemButton(6, R.drawable.ic_elem_inductor_black, "Inductor");
                newElemButton(7, R.drawable.ic_elem_vdc_black, "VDC");
                newElemButton(8, R.drawable.ic_elem_vsin_black, "Vsin");
                newElemButton(9, R.drawable.ic_elem_vpulse_black, "Vpulse");
                newElemButton(10, R.drawable.ic_elem_current_source_black, "IDC");
                newElemButton(11, R.drawable.ic_elem_text_black, "Textbox");
                newElemButton(12, R.drawable.ic_elem_picture_black, "Picture");
                newElemButton(13, R.drawable.ic_elem_diode_black, "Diode");
                newElemButton(14, R.drawable.ic_elem_zener_black, "Zener diode");
                newElemButton(15, R.drawable.ic_elem_led_black, "LED diode");
                newElemButton(16, R.drawable.ic_elem_npn_black, "NPN");
                newElemButton(17, R.drawable.ic_elem_pnp_black, "PNP");
                newElemButton(18, R.drawable.ic_elem_nmos_black, "NMOS");
                newElemButton(19, R.drawable.ic_elem_pmos_black, "PMOS");
                newElemButton(20, R.drawable.ic_elem_njfet_black, "NJFET");
                newElemButton(21, R.drawable.ic_elem_pjfet_black, "PJFET");
                newElemButton(22, R.drawable.ic_elem_not_black, "NOT gate");
                newElemButton(23, R.drawable.ic_elem_and_black, "AND gate");
                newElemButton(24, R.drawable.ic_elem_nand_black, "NAND gate");
                newElemButton(25, R.drawable.ic_elem_or_black, "OR gate");
                newElemButton(26, R.drawable.ic_elem_nor_black, "NOR gate");
                newElemButton(27, R.drawable.ic_elem_xor_black, "XOR gate");
                newElemButton(28, R.drawable.ic_elem_xnor_black, "XNOR gate");
                newElemButton(29, R.drawable.ic_elem_sr_black, "SR latch");
                newElemButton(30, R.drawable.ic_elem_d_black, "D flip-flop");
                newElemButton(31, R.drawable.ic_elem_t_black, "T flip-flop");
                newElemButton(32, R.drawable.ic_elem_jk_black, "JK flip-flop");
                newElemButton(33, R.drawable.ic_elem_opamp_black, "Advanced opamp");
                newElemButton(34, R.drawable.ic_elem_555_black, "555 timer");
                newElemButton(35, R.drawable.ic_elem_lm317_black, "LM317");
                newElemButton(36, R.drawable.ic_elem_lm337_black, "LM337");
                newElemButton(37, R.drawable.ic_elem_7805_black, "7805");
                newElemButton(38, R.drawable.ic_elem_7905_black, "7905");
                newElemButton(39, R.drawable.ic_elem_vcvs_black, "VCVS");
                newElemButton(40, R.drawable.ic_elem_vccs_black, "VCCS");
                newElemButton(41, R.drawable.ic_elem_ccvs_black, "CCVS");
                newElemButton(42, R.drawable.ic_elem_cccs_black, "CCCS");
                newElemButton(43, R.drawable.ic_elem_potentiometer1_black, "Potentiometer1");
                newElemButton(44, R.drawable.ic_elem_potentiometer2_black, "Potentiometer2");
                newElemButton(45, R.drawable.ic_elem_transformer_black, "Transformer");
                newElemButton(46, R.drawable.ic_elem_switch_1p1t_black, "Switch SPST");
                newElemButton(47, R.drawable.ic_elem_switch_1p2t_black, "Switch SPDT");
                newElemButton(48, R.drawable.ic_elem_push_open_black, "Open push-button");
                newElemButton(49, R.drawable.ic_elem_push_closed_black, "Closed push-button");
                newElemButton(50, R.drawable.ic_elem_relay1p1t_black, "Relay SPST");
                newElemButton(51, R.drawable.ic_elem_relay1p2t_black, "Relay SPDT");
                // DC motor (53) is created before Misc (52), so an id does not give its place in
                // the call sequence. When reordering, keep each id with its own drawable and name.
                newElemButton(53, R.drawable.ic_elem_dcmotor_black, "DC motor");
                newElemButton(52, R.drawable.ic_elem_misc_black, "Misc");
                newElemButton(54, R.drawable.ic_elem_ic_black, "IC");
                // Properties (1), eye (19) and Run/Stop (2) are the only buttons whose references
                // are kept in fields. Every other newToolButton result is dropped.
                preferencesButton = newToolButton(1, R.drawable.ic_menu_preferences_delay_black, getResources().getString(R.string.Properties));
                eyeButton = newToolButton(19, R.drawable.ic_menu_eye_w_black, getResources().getString(R.string.Show_V_or_I));
                // The Run/Stop slot shows the pause icon while Glob.plot is true and the play icon
                // otherwise, so it matches the plot state at the moment the buttons are built.
                if (Glob.plot) {
                    playButton = newToolButton(2, R.drawable.ic_media_pause_black, getResources().getString(R.string.Run_Stop));
                } else {
                    playButton = newToolButton(2, R.drawable.ic_media_play_black, getResources().getString(R.string.Run_Stop));
                }
                // Ids 3 to 7, 10 and 12 (Delete, Rotate, Flip, Undo, Redo, Cut, Paste) are created
                // only in Normal mode. No other mode gets them.
                newToolButton(3, R.drawable.ic_menu_delete_black, getResources().getString(R.string.Delete));
                newToolButton(4, R.drawable.ic_menu_rotate_black, getResources().getString(R.string.Rotate));
                newToolButton(5, R.drawable.ic_menu_flip_black, getResources().getString(R.string.Flip));
                newToolButton(6, R.drawable.ic_menu_undo_black, getResources().getString(R.string.Undo));
                newToolButton(7, R.drawable.ic_menu_redo_black, getResources().getString(R.string.Redo));
                newToolButton(8, R.drawable.ic_menu_bring_to_front_black, getResources().getString(R.string.Bring_to_Front));
                newToolButton(9, R.drawable.ic_menu_send_to_back_black, getResources().getString(R.string.Send_to_Back));
                newToolButton(10, R.drawable.ic_menu_cut_black, getResources().getString(R.string.Cut));
                newToolButton(11, R.drawable.ic_menu_copy_black, getResources().getString(R.string.Copy));
                newToolButton(12, R.drawable.ic_menu_paste_black, getResources().getString(R.string.Paste));
                newToolButton(13, R.drawable.ic_menu_select_black, getResources().getString(R.string.Select));
                newToolButton(14, R.drawable.ic_menu_selectall_black, getResources().getString(R.string.Select_All));
                newToolButton(15, R.drawable.ic_menu_reset_view_black, getResources().getString(R.string.Reset_View));
                newToolButton(16, R.drawable.ic_menu_camera_black, getResources().getString(R.string.Screenshot));
                // Normal mode sets the flag before showing the bar. The other modes hide the bar
                // before clearing the flag.
                Glob.showElemBar = true;
                showElemBar();
                SharedPreferences sharedPreferences = mainActivityPrefs;
                // With no preferences object the element menu button is shown. Otherwise it is
                // shown for any "Custom menu" value except "no", and a missing key counts as "no".
                // setVisibility(0) is View.VISIBLE.
                if (sharedPreferences == null || !sharedPreferences.getString("Custom menu", "no").toString().equals("no")) {
                    elementMenuButton.setVisibility(0);
                } else {
                    elementMenuButton.setVisibility(View.GONE);
                }
            } else if (Glob.mode.equals("Book")) {
                // Outside Normal mode the element bar, its flag and the element menu button are
                // all turned off, whatever the "Custom menu" preference says.
                hideElemBar();
                Glob.showElemBar = false;
                elementMenuButton.setVisibility(View.GONE);
                preferencesButton = newToolButton(1, R.drawable.ic_menu_preferences_delay_black, getResources().getString(R.string.Properties));
                eyeButton = newToolButton(19, R.drawable.ic_menu_eye_w_black, getResources().getString(R.string.Show_V_or_I));
                if (Glob.plot) {
                    playButton = newToolButton(2, R.drawable.ic_media_pause_black, getResources().getString(R.string.Run_Stop));
                } else {
                    playButton = newToolButton(2, R.drawable.ic_media_play_black, getResources().getString(R.string.Run_Stop));
                }
                // Previous Page (17) and Next Page (18) are created only in Book mode. Otherwise
                // Book's tool set is the same as Calc's.
                newToolButton(17, R.drawable.ic_media_previous_black, getResources().getString(R.string.Previous_Page));
                newToolButton(18, R.drawable.ic_media_next_black, getResources().getString(R.string.Next_Page));
                newToolButton(8, R.drawable.ic_menu_bring_to_front_black, getResources().getString(R.string.Bring_to_Front));
                newToolButton(9, R.drawable.ic_menu_send_to_back_black, getResources().getString(R.string.Send_to_Back));
                newToolButton(11, R.drawable.ic_menu_copy_black, getResources().getString(R.string.Copy));
                newToolButton(13, R.drawable.ic_menu_select_black, getResources().getString(R.string.Select));
                newToolButton(14, R.drawable.ic_menu_selectall_black, getResources().getString(R.string.Select_All));
                newToolButton(15, R.drawable.ic_menu_reset_view_black, getResources().getString(R.string.Reset_View));
                newToolButton(16, R.drawable.ic_menu_camera_black, getResources().getString(R.string.Screenshot));
            } else if (Glob.mode.equals("Calc")) {
                hideElemBar();
                Glob.showElemBar = false;
                elementMenuButton.setVisibility(View.GONE);
                preferencesButton = newToolButton(1, R.drawable.ic_menu_preferences_delay_black, getResources().getString(R.string.Properties));
                eyeButton = newToolButton(19, R.drawable.ic_menu_eye_w_black, getResources().getString(R.string.Show_V_or_I));
                if (Glob.plot) {
                    playButton = newToolButton(2, R.drawable.ic_media_pause_black, getResources().getString(R.string.Run_Stop));
                } else {
                    playButton = newToolButton(2, R.drawable.ic_media_play_black, getResources().getString(R.string.Run_Stop));
                }
                newToolButton(8, R.drawable.ic_menu_bring_to_front_black, getResources().getString(R.string.Bring_to_Front));
                newToolButton(9, R.drawable.ic_menu_send_to_back_black, getResources().getString(R.string.Send_to_Back));
                newToolButton(11, R.drawable.ic_menu_copy_black, getResources().getString(R.string.Copy));
                newToolButton(13, R.drawable.ic_menu_select_black, getResources().getString(R.string.Select));
                newToolButton(14, R.drawable.ic_menu_selectall_black, getResources().getString(R.string.Select_All));
                newToolButton(15, R.drawable.ic_menu_reset_view_black, getResources().getString(R.string.Reset_View));
                newToolButton(16, R.drawable.ic_menu_camera_black, getResources().getString(R.string.Screenshot));
            } else {
                hideElemBar();
                Glob.showElemBar = false;
                elementMenuButton.setVisibility(View.GONE);
                preferencesButton = newToolButton(1, R.drawable.ic_menu_preferences_delay_black, getResources().getString(R.string.Properties));
                eyeButton = newToolButton(19, R.drawable.ic_menu_eye_w_black, getResources().getString(R.string.Show_V_or_I));
                if (Glob.plot) {
                    playButton = newToolButton(2, R.drawable.ic_media_pause_black, getResources().getString(R.string.Run_Stop));
                } else {
                    playButton = newToolButton(2, R.drawable.ic_media_play_black, getResources().getString(R.string.Run_Stop));
                }
                newToolButton(8, R.drawable.ic_menu_bring_to_front_black, getResources().getString(R.string.Bring_to_Front));
                newToolButton(9, R.drawable.ic_menu_send_to_back_black, getResources().getString(R.string.Send_to_Back));
                newToolButton(11, R.drawable.ic_menu_copy_black, getResources().getString(R.string.Copy));
                newToolButton(13, R.drawable.ic_menu_select_black, getResources().getString(R.string.Select));
                newToolButton(14, R.drawable.ic_menu_selectall_black, getResources().getString(R.string.Select_All));
                newToolButton(15, R.drawable.ic_menu_reset_view_black, getResources().getString(R.string.Reset_View));
                newToolButton(16, R.drawable.ic_menu_camera_black, getResources().getString(R.string.Screenshot));
            }
        } else if (Glob.mode.equals("Normal")) {
            newElemButton(1, R.drawable.ic_elem_wire, "Wire");
            newElemButton(2, R.drawable.ic_elem_gnd, "Gnd");
            newElemButton(3, R.drawable.ic_elem_resistor, "Resistor");
            newElemButton(4, R.drawable.ic_elem_capacitor, "Capacitor");
            newElemButton(5, R.drawable.ic_elem_capacitor_polarized, "Polarized capacitor");
            newElemButton(6, R.drawable.ic_elem_inductor, "Inductor");
            newElemButton(7, R.drawable.ic_elem_vdc, "VDC");
            newElemButton(8, R.drawable.ic_elem_vsin, "Vsin");
            newElemButton(9, R.drawable.ic_elem_vpulse, "Vpulse");
            newElemButton(10, R.drawable.ic_elem_current_source, "IDC");
            newElemButton(11, R.drawable.ic_elem_text, "Textbox");
            newElemButton(12, R.drawable.ic_elem_picture, "Picture");
            newElemButton(13, R.drawable.ic_elem_diode, "Diode");
            newElemButton(14, R.drawable.ic_elem_zener, "Zener diode");
            newElemButton(15, R.drawable.ic_elem_led, "LED diode");
            newElemButton(16, R.drawable.ic_elem_npn, "NPN");
            newElemButton(17, R.drawable.ic_elem_pnp, "PNP");
            newElemButton(18, R.drawable.ic_elem_nmos, "NMOS");
            newElemButton(19, R.drawable.ic_elem_pmos, "PMOS");
            newElemButton(20, R.drawable.ic_elem_njfet, "NJFET");
            newElemButton(21, R.drawable.ic_elem_pjfet, "PJFET");
            newElemButton(22, R.drawable.ic_elem_not, "NOT gate");
            newElemButton(23, R.drawable.ic_elem_and, "AND gate");
            newElemButton(24, R.drawable.ic_elem_nand, "NAND gate");
            newElemButton(25, R.drawable.ic_elem_or, "OR gate");
            newElemButton(26, R.drawable.ic_elem_nor, "NOR gate");
            newElemButton(27, R.drawable.ic_elem_xor, "XOR gate");
            newElemButton(28, R.drawable.ic_elem_xnor, "XNOR gate");
            newElemButton(29, R.drawable.ic_elem_sr, "SR latch");
            newElemButton(30, R.drawable.ic_elem_d, "D flip-flop");
            newElemButton(31, R.drawable.ic_elem_t, "T flip-flop");
            newElemButton(32, R.drawable.ic_elem_jk, "JK flip-flop");
            newElemButton(33, R.drawable.ic_elem_opamp, "Advanced opamp");
            newElemButton(34, R.drawable.ic_elem_555, "555 timer");
            newElemButton(35, R.drawable.ic_elem_lm317, "LM317");
            newElemButton(36, R.drawable.ic_elem_lm337, "LM337");
            newElemButton(37, R.drawable.ic_elem_7805, "7805");
            newElemButton(38, R.drawable.ic_elem_7905, "7905");
            newElemButton(39, R.drawable.ic_elem_vcvs, "VCVS");
            newElemButton(40, R.drawable.ic_elem_vccs, "VCCS");
            newElemButton(41, R.drawable.ic_elem_ccvs, "CCVS");
            newElemButton(42, R.drawable.ic_elem_cccs, "CCCS");
            newElemButton(43, R.drawable.ic_elem_potentiometer1, "Potentiometer1");
            newElemButton(44, R.drawable.ic_elem_potentiometer2, "Potentiometer2");
            newElemButton(45, R.drawable.ic_elem_transformer, "Transformer");
            newElemButton(46, R.drawable.ic_elem_switch_1p1t, "Switch SPST");
            newElemButton(47, R.drawable.ic_elem_switch_1p2t, "Switch SPDT");
            newElemButton(48, R.drawable.ic_elem_push_open, "Open push-button");
            newElemButton(49, R.drawable.ic_elem_push_closed, "Closed push-button");
            newElemButton(50, R.drawable.ic_elem_relay1p1t, "Relay SPST");
            newElemButton(51, R.drawable.ic_elem_relay1p2t, "Relay SPDT");
            // As in the dark list, id 53 is created before id 52. Keep ids paired with their
            // drawables and names rather than with their positions.
            newElemButton(53, R.drawable.ic_elem_dcmotor, "DC motor");
            newElemButton(52, R.drawable.ic_elem_misc, "Misc");
            newElemButton(54, R.drawable.ic_elem_ic, "IC");
            preferencesButton = newToolButton(1, R.drawable.ic_menu_preferences_delay, getResources().getString(R.string.Properties));
            eyeButton = newToolButton(19, R.drawable.ic_menu_eye_w, getResources().getString(R.string.Show_V_or_I));
            if (Glob.plot) {
                playButton = newToolButton(2, R.drawable.ic_media_pause, getResources().getString(R.string.Run_Stop));
            } else {
                playButton = newToolButton(2, R.drawable.ic_media_play, getResources().getString(R.string.Run_Stop));
            }
            newToolButton(3, R.drawable.ic_menu_delete, getResources().getString(R.string.Delete));
            newToolButton(4, R.drawable.ic_menu_rotate, getResources().getString(R.string.Rotate));
            newToolButton(5, R.drawable.ic_menu_flip, getResources().getString(R.string.Flip));
            newToolButton(6, R.drawable.ic_menu_undo, getResources().getString(R.string.Undo));
            newToolButton(7, R.drawable.ic_menu_redo, getResources().getString(R.string.Redo));
            newToolButton(8, R.drawable.ic_menu_bring_to_front, getResources().getString(R.string.Bring_to_Front));
            newToolButton(9, R.drawable.ic_menu_send_to_back, getResources().getString(R.string.Send_to_Back));
            newToolButton(10, R.drawable.ic_menu_cut, getResources().getString(R.string.Cut));
            newToolButton(11, R.drawable.ic_menu_copy, getResources().getString(R.string.Copy));
            newToolButton(12, R.drawable.ic_menu_paste, getResources().getString(R.string.Paste));
            newToolButton(13, R.drawable.ic_menu_select, getResources().getString(R.string.Select));
            newToolButton(14, R.drawable.ic_menu_selectall, getResources().getString(R.string.Select_All));
            newToolButton(15, R.drawable.ic_menu_reset_view, getResources().getString(R.string.Reset_View));
            newToolButton(16, R.drawable.ic_menu_camera, getResources().getString(R.string.Screenshot));
            Glob.showElemBar = true;
            showElemBar();
            SharedPreferences sharedPreferences2 = mainActivityPrefs;
            // Same rule as the dark branch: the button is visible unless "Custom menu" is "no" or
            // absent.
            if (sharedPreferences2 == null || !sharedPreferences2.getString("Custom menu", "no").toString().equals("no")) {
                elementMenuButton.setVisibility(0);
            } else {
                elementMenuButton.setVisibility(View.GONE);
            }
        } else if (Glob.mode.equals("Book")) {
            hideElemBar();
            Glob.showElemBar = false;
            elementMenuButton.setVisibility(View.GONE);
            preferencesButton = newToolButton(1, R.drawable.ic_menu_preferences_delay, getResources().getString(R.string.Properties));
            eyeButton = newToolButton(19, R.drawable.ic_menu_eye_w, getResources().getString(R.string.Show_V_or_I));
            if (Glob.plot) {
                playButton = newToolButton(2, R.drawable.ic_media_pause, getResources().getString(R.string.Run_Stop));
            } else {
                playButton = newToolButton(2, R.drawable.ic_media_play, getResources().getString(R.string.Run_Stop));
            }
            // Page buttons 17 and 18 are again Book-only in the light theme.
            newToolButton(17, R.drawable.ic_media_previous, getResources().getString(R.string.Previous_Page));
            newToolButton(18, R.drawable.ic_media_next, getResources().getString(R.string.Next_Page));
            newToolButton(8, R.drawable.ic_menu_bring_to_front, getResources().getString(R.string.Bring_to_Front));
            newToolButton(9, R.drawable.ic_menu_send_to_back, getResources().getString(R.string.Send_to_Back));
            newToolButton(11, R.drawable.ic_menu_copy, getResources().getString(R.string.Copy));
            newToolButton(13, R.drawable.ic_menu_select, getResources().getString(R.string.Select));
            newToolButton(14, R.drawable.ic_menu_selectall, getResources().getString(R.string.Select_All));
            newToolButton(15, R.drawable.ic_menu_reset_view, getResources().getString(R.string.Reset_View));
            newToolButton(16, R.drawable.ic_menu_camera, getResources().getString(R.string.Screenshot));
        } else if (Glob.mode.equals("Calc")) {
            hideElemBar();
            Glob.showElemBar = false;
            elementMenuButton.setVisibility(View.GONE);
            preferencesButton = newToolButton(1, R.drawable.ic_menu_preferences_delay, getResources().getString(R.string.Properties));
            eyeButton = newToolButton(19, R.drawable.ic_menu_eye_w, getResources().getString(R.string.Show_V_or_I));
            if (Glob.plot) {
                playButton = newToolButton(2, R.drawable.ic_media_pause, getResources().getString(R.string.Run_Stop));
            } else {
                playButton = newToolButton(2, R.drawable.ic_media_play, getResources().getString(R.string.Run_Stop));
            }
            newToolButton(8, R.drawable.ic_menu_bring_to_front, getResources().getString(R.string.Bring_to_Front));
            newToolButton(9, R.drawable.ic_menu_send_to_back, getResources().getString(R.string.Send_to_Back));
            newToolButton(11, R.drawable.ic_menu_copy, getResources().getString(R.string.Copy));
            newToolButton(13, R.drawable.ic_menu_select, getResources().getString(R.string.Select));
            newToolButton(14, R.drawable.ic_menu_selectall, getResources().getString(R.string.Select_All));
            newToolButton(15, R.drawable.ic_menu_reset_view, getResources().getString(R.string.Reset_View));
            newToolButton(16, R.drawable.ic_menu_camera, getResources().getString(R.string.Screenshot));
        } else {
            hideElemBar();
            Glob.showElemBar = false;
            elementMenuButton.setVisibility(View.GONE);
            preferencesButton = newToolButton(1, R.drawable.ic_menu_preferences_delay, getResources().getString(R.string.Properties));
            eyeButton = newToolButton(19, R.drawable.ic_menu_eye_w, getResources().getString(R.string.Show_V_or_I));
            if (Glob.plot) {
                playButton = newToolButton(2, R.drawable.ic_media_pause, getResources().getString(R.string.Run_Stop));
            } else {
                playButton = newToolButton(2, R.drawable.ic_media_play, getResources().getString(R.string.Run_Stop));
            }
            newToolButton(8, R.drawable.ic_menu_bring_to_front, getResources().getString(R.string.Bring_to_Front));
            newToolButton(9, R.drawable.ic_menu_send_to_back, getResources().getString(R.string.Send_to_Back));
            newToolButton(11, R.drawable.ic_menu_copy, getResources().getString(R.string.Copy));
            newToolButton(13, R.drawable.ic_menu_select, getResources().getString(R.string.Select));
            newToolButton(14, R.drawable.ic_menu_selectall, getResources().getString(R.string.Select_All));
            newToolButton(15, R.drawable.ic_menu_reset_view, getResources().getString(R.string.Reset_View));
            newToolButton(16, R.drawable.ic_menu_camera, getResources().getString(R.string.Screenshot));
        }
        // These calls run only after every button for the current mode has been created, and only
        // when a circuit exists. The early return leaves Glob.whichElementsAreSelected unchanged
        // in that case.
        if (Glob.circuit != null) {
            Glob.circuit.setSelectionVariable();
            Glob.circuit.setEyeIcon();
            Glob.circuit.setPropertiesIcon();
            return;
        }
        // This reset to 0 is reached only when there is no circuit.
        Glob.whichElementsAreSelected = 0;
    }

}
