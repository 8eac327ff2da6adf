/*
 * Checks the text dialog that openNativeInput shows: its title and password masking by input type,
 * and what OK and Cancel send back to NativeCore. The dialog is taken as the latest AlertDialog,
 * and its EditText is the first child of the dialog's FrameLayout view.
 */
package peldalin.latry_like;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import peldalin.latry_like.core.NativeCore;

public class NativeInputTest extends AppTestBase {

    private AlertDialog open(String type, String value) {
        MainActivity.openNativeInput(type, value);
        // The dialog is read only after the main looper has run.
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static EditText field(AlertDialog dialog) {
        return (EditText) ((FrameLayout) shadowOf(dialog).getView()).getChildAt(0);
    }

    @Test
    public void configKeyAsksPasswordAndOkSendsText() throws Exception {
        startApp();
        // For CONFIG the title is the text after "|", the field is masked as a password, and OK
        // sends the type, the original value and the typed text.
        AlertDialog dialog = open("CONFIG", "key|API Key");
        assertEquals("API Key", shadowOf(dialog).getTitle().toString());
        assertTrue((field(dialog).getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
        field(dialog).setText("s3cret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[MainActivity.notifyNativeInputFinished(CONFIG, key|API Key, s3cret)]", NativeCore.calls().toString());

        // Nothing after "|" gives an empty title, and OK with no typed text sends an empty third
        // argument.
        AlertDialog untitled = open("CONFIG", "key|");
        assertEquals("", shadowOf(untitled).getTitle().toString());
        untitled.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(recorded("MainActivity.notifyNativeInputFinished(CONFIG, key|, )"));
    }

    @Test
    public void titlesByTypeAndCancelSendsNothing() throws Exception {
        startApp();
        // APRS titles read "APRS to " plus the value; other types read "Enter Text" without
        // masking.
        assertEquals("APRS to F4ABC-9", shadowOf(open("APRS", "F4ABC-9")).getTitle().toString());
        AlertDialog other = open("CHAT", "");
        assertEquals("Enter Text", shadowOf(other).getTitle().toString());
        assertEquals(0, field(other).getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD);
        field(other).setText("hello");
        // Cancel sends nothing back even after text was typed.
        other.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, NativeCore.calls().size());
    }
}
