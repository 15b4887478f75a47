/*
 * Drives the document detail screen inside DocumentsActivity. open taps a row in the documents
 * list and waits for the fragment's download, pickAndCrop feeds a 40x20 picture through the
 * chooser and CropActivity, and pickDate answers the expiry date picker. Uploads are checked on
 * screen (state message, colour, icon, image, expiry) and in the server's DriverDocuments and
 * VehicleDocuments lists through serverDocument. In these tests, documents with an expiry upload
 * only after a date is picked, and others upload right after cropping. Each test starts from
 * Trip.reset, and tearDown lifts any outage left on before Host.reset.
 */
package com.galsalin.driverapp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.galsalin.driverapp.Host;
import com.galsalin.driverapp.R;
import com.galsalin.driverapp.Trip;
import com.galsalin.driverapp.activities.DocumentsActivity;
import com.galsalin.driverapp.activities.DocumentsActivityTest;
import com.galsalin.driverapp.objects.DocumentType;
import com.galsalin.driverapp.utils.Utilities;
import com.galsalin.driverapp.utils.imageCropper.CropActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DocumentFragmentTest
{
    DocumentsActivity activity;

    @Before
    public void setUp()
    {
        Trip.reset();
        // Storage read permission is granted up front for the picked files.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown()
    {
        Host.operator("outage", "{\"On\":false}");
        Host.reset();
    }

    /** Taps the list row with the title and waits for the document's download. */
    private DocumentFragment open(String title)
    {
        ListView list = activity.findViewById(R.id.listView_documents);
        int position = 0;
        // Finds the row's position by matching DocumentType titles in adapter order.
        while (!title.equals(((DocumentType) list.getAdapter().getItem(position)).getTitle()))
            position++;
        // performItemClick needs a row view, so one is built with getView for that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The fragment is found under the tag documentFragment and shows dlg while it downloads;
        // both null checks cover the time before either exists.
        Host.waitFor(() -> fragment() != null && fragment().dlg != null && !fragment().dlg.isShowing(), 10000);
        return fragment();
    }

    private DocumentFragment fragment()
    {
        return (DocumentFragment) activity.getSupportFragmentManager().findFragmentByTag("documentFragment");
    }

    /** A 40x20 PNG in the app's cache, as a picker would hand it over. */
    private Uri pictureFile() throws IOException
    {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // Red fill gives the PNG real content. At 40x20 it is not square, and the crop here keeps
        // both sides.
        bitmap.eraseColor(Color.RED);
        File file = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Taps Update, answers the picker with the picture and crops it on the crop screen. */
    private void pickAndCrop() throws IOException
    {
        fragment().button_update.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(200, picker.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(pictureFile()));
        // Idle so the fragment handles the picked file and starts CropActivity before that intent
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        Intent cropIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CropActivity.class.getName(), cropIntent.getComponent().getClassName());
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropIntent).setup().get();
        crop.findViewById(R.id.button_crop).performClick();
        // The crop keeps 40x20 here, unlike the square crop of the profile picture.
        assertEquals(40, Utilities.croppedImage.getWidth());
        assertEquals(20, Utilities.croppedImage.getHeight());
        // The crop screen's own result code and intent are passed back, so a cancelled crop
        // reaches the fragment as cancelled.
        shadowOf(activity).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the date in the open expiry date picker. */
    private void pickDate(int year, int month, int day)
    {
        // The picker is a platform DialogFragment, so it is found through getFragmentManager, not
        // the support manager.
        android.app.DialogFragment picker = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("expiryDatePicker");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        // Month is zero-based, as with Calendar.MARCH.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void waitForUpload()
    {
        // dlg shows during the upload; its closing means the reply, success or failure, has been
        // handled.
        Host.waitFor(() -> fragment().dlg != null && !fragment().dlg.isShowing(), 10000);
    }

    private static JsonObject serverDocument(String list, int id)
    {
        for (JsonElement e : Trip.server().getAsJsonArray(list))
            if (e.getAsJsonObject().get("Id").getAsInt() == id)
                return e.getAsJsonObject();
        // Fails the test with the id when the list holds no such document.
        throw new AssertionError(id);
    }

    private static Bitmap shown(DocumentFragment fragment)
    {
        return ((BitmapDrawable) fragment.imageView_documentImage.getDrawable()).getBitmap();
    }

    private int color(int id)
    {
        return ContextCompat.getColor(activity, id);
    }

    private static int icon(DocumentFragment fragment)
    {
        // Compares the status icon's source resource, such as R.drawable.reload.
        return shadowOf(fragment.imageView_documentTypeStatusIcon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void driverDocumentNotExpiringIsUploadedAtOnceAndShownAgain() throws IOException
    {
        activity = DocumentsActivityTest.openDocuments().get();
        DocumentFragment fragment = open("DBS Certificate");
        // param2 carries whether the document is the driver's or the vehicle's.
        assertEquals("Driver", fragment.getArguments().getString("param2"));
        assertEquals("DBS Certificate", fragment.textView_documentTitle.getText().toString());
        assertEquals(16, shown(fragment).getWidth());
        assertEquals("Not expiring", fragment.textView_expiryDate.getText().toString());
        assertEquals("The image is not readable", fragment.textView_documentTypeErrorMessage.getText().toString());

        pickAndCrop();
        assertFalse(Utilities.isSquare);
        // No date picker opens for a document that does not expire, and the upload starts at once.
        assertNull(activity.getFragmentManager().findFragmentByTag("expiryDatePicker"));
        waitForUpload();

        // After the upload the message turns to pending in orange and the new 40x20 image is
        // shown.
        assertEquals("Document approval is pending", fragment.textView_documentTypeErrorMessage.getText().toString());
        assertEquals(color(R.color.myorange), fragment.textView_documentTypeErrorMessage.getCurrentTextColor());
        assertEquals(40, shown(fragment).getWidth());
        assertEquals(20, shown(fragment).getHeight());
        JsonObject saved = serverDocument("DriverDocuments", 4);
        assertEquals("Pending", saved.get("State").getAsString());
        // The server stores the image Base64 encoded; decoding it gives back the uploaded width.
        byte[] image = Base64.decode(saved.get("Image").getAsString(), Base64.DEFAULT);
        assertEquals(40, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());

        activity.onBackPressed();
        DocumentsActivityTest.waitForList(activity);
        // Back reloads the list, whose row now reads Pending; reopening shows the new image with
        // Awaiting approval.
        assertTrue(DocumentsActivityTest.rows(activity).contains("DBS Certificate: Pending\n"));
        fragment = open("DBS Certificate");
        assertEquals(40, shown(fragment).getWidth());
        assertEquals("Awaiting approval", fragment.textView_documentTypeErrorMessage.getText().toString());
    }

    @Test
    public void vehicleDocumentExpiringIsUploadedWithThePickedDateAndShownAgain() throws IOException
    {
        activity = DocumentsActivityTest.openDocuments().get();
        DocumentFragment fragment = open("MOT Certificate");
        assertEquals("Vehicle", fragment.getArguments().getString("param2"));
        // Hidden before the upload and shown once a date has been saved.
        assertEquals(View.INVISIBLE, fragment.button_updateExpiryDate.getVisibility());

        pickAndCrop();
        // After cropping, no service has started yet; for this expiring document the upload waits
        // for the date.
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
        // Two years ahead keeps the date in the future whenever the test runs.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 2;
        pickDate(year, Calendar.MARCH, 15);
        waitForUpload();

        String date = dateText(year, Calendar.MARCH, 15);
        assertEquals(date, fragment.textView_expiryDate.getText().toString());
        assertEquals(View.VISIBLE, fragment.button_updateExpiryDate.getVisibility());
        assertEquals("Document approval is pending", fragment.textView_documentTypeErrorMessage.getText().toString());
        assertEquals(40, shown(fragment).getWidth());
        JsonObject saved = serverDocument("VehicleDocuments", 12);
        // Only the prefix up to the tens digit of the day is checked, so a stored date moved by a
        // day in time zone conversion, 14 or 15, still passes.
        assertTrue(saved.get("ExpiryDate").getAsString().startsWith(year + "-03-1"));
        assertTrue(saved.get("Image").getAsString().startsWith("/9j/"));

        activity.onBackPressed();
        DocumentsActivityTest.waitForList(activity);
        fragment = open("MOT Certificate");
        assertEquals(date, fragment.textView_expiryDate.getText().toString());
        assertEquals(40, shown(fragment).getWidth());
    }

    /**
     * Formats a calendar day with the pattern the expiry text is compared against. The month is
     * zero-based, and the time of day is left at now, which the pattern drops.
     */
    private static String dateText(int year, int month, int day)
    {
        Calendar date = Calendar.getInstance();
        date.set(year, month, day);
        return new SimpleDateFormat("MMM dd, yyyy").format(date.getTime());
    }

    @Test
    public void updateExpiryDateAloneSendsTheDateWithoutAnImage()
    {
        // Read before the screen opens, to show later that the image was left as it was.
        String seededImage = serverDocument("VehicleDocuments", 11).get("Image").getAsString();
        activity = DocumentsActivityTest.openDocuments().get();
        DocumentFragment fragment = open("Insurance Certificate");
        assertEquals(View.GONE, fragment.linearLayout_errorMessage.getVisibility());
        assertEquals(View.VISIBLE, fragment.button_updateExpiryDate.getVisibility());
        Calendar seeded = Calendar.getInstance();
        // The seeded Insurance Certificate expires 200 days from now.
        seeded.add(Calendar.DAY_OF_MONTH, 200);
        assertEquals(dateText(seeded.get(Calendar.YEAR), seeded.get(Calendar.MONTH), seeded.get(Calendar.DAY_OF_MONTH)),
                fragment.textView_expiryDate.getText().toString());

        fragment.button_updateExpiryDate.performClick();
        // Idle so the date picker is shown before pickDate looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        int year = Calendar.getInstance().get(Calendar.YEAR) + 3;
        pickDate(year, Calendar.JULY, 20);
        waitForUpload();

        assertEquals(dateText(year, Calendar.JULY, 20), fragment.textView_expiryDate.getText().toString());
        assertEquals(View.VISIBLE, fragment.linearLayout_errorMessage.getVisibility());
        assertEquals("Document approval is pending", fragment.textView_documentTypeErrorMessage.getText().toString());
        JsonObject saved = serverDocument("VehicleDocuments", 11);
        // Only the date went up: the image is unchanged, while the expiry and the Pending state
        // are new.
        assertEquals(seededImage, saved.get("Image").getAsString());
        assertTrue(saved.get("ExpiryDate").getAsString().startsWith(year + "-07-"));
        assertEquals("Pending", saved.get("State").getAsString());
    }

    @Test
    public void statePanelTakesTheReviewStateBeforeTheDocumentState()
    {
        activity = DocumentsActivityTest.openDocuments().get();

        DocumentFragment fragment = open("Proof of Address");
        // Awaiting approval comes in orange with the reload icon.
        assertEquals("Awaiting approval", fragment.textView_documentTypeErrorMessage.getText().toString());
        assertEquals(color(R.color.myorange), fragment.textView_documentTypeErrorMessage.getCurrentTextColor());
        assertEquals(R.drawable.reload, icon(fragment));
        activity.onBackPressed();

        fragment = open("DBS Certificate");
        // DBS Certificate, whose seeded message says the image is not readable, shows red with the
        // exclamation mark.
        assertEquals(color(R.color.myred), fragment.textView_documentTypeErrorMessage.getCurrentTextColor());
        assertEquals(R.drawable.exclamation_mark, icon(fragment));
        activity.onBackPressed();

        // Approved, but the server flags it: the document state decides.
        fragment = open("PCO Licence");
        assertEquals(View.VISIBLE, fragment.linearLayout_errorMessage.getVisibility());
        assertEquals("Expires in 10 days", fragment.textView_documentTypeErrorMessage.getText().toString());
        assertEquals(color(R.color.myred), fragment.textView_documentTypeErrorMessage.getCurrentTextColor());
        assertEquals(R.drawable.exclamation_mark, icon(fragment));
        assertEquals(View.VISIBLE, fragment.button_updateExpiryDate.getVisibility());
        activity.onBackPressed();

        // Never uploaded, no review state: info, not expiring, no date to change.
        fragment = open("Bank Statement");
        assertEquals("Please upload this document", fragment.textView_documentTypeErrorMessage.getText().toString());
        assertEquals(color(R.color.myblue), fragment.textView_documentTypeErrorMessage.getCurrentTextColor());
        assertEquals(R.drawable.info, icon(fragment));
        assertEquals("Not expiring", fragment.textView_expiryDate.getText().toString());
        assertEquals(View.INVISIBLE, fragment.button_updateExpiryDate.getVisibility());
        activity.onBackPressed();

        fragment = open("Driving Licence");
        // With nothing to report, the panel is hidden.
        assertEquals(View.GONE, fragment.linearLayout_errorMessage.getVisibility());
    }

    @Test
    public void failedDownloadAndUploadKeepTheDocumentAsItWas() throws IOException
    {
        activity = DocumentsActivityTest.openDocuments().get();
        Host.operator("outage", "{\"On\":true}");

        // A document never uploaded has nothing to download, so its failure is not told.
        open("Bank Statement");
        assertNull(ShadowToast.getLatestToast());
        activity.onBackPressed();

        DocumentFragment fragment = open("PCO Licence");
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        // Reset so the check after the upload reads the upload's own toast, not the download's.
        ShadowToast.reset();

        pickAndCrop();
        pickDate(Calendar.getInstance().get(Calendar.YEAR) + 1, Calendar.JANUARY, 10);
        waitForUpload();

        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        // On failure the screen keeps the earlier expiry message, and the Update expiry button
        // stays hidden.
        assertEquals("Expires in 10 days", fragment.textView_documentTypeErrorMessage.getText().toString());
        assertEquals(View.INVISIBLE, fragment.button_updateExpiryDate.getVisibility());
        // The list is not flagged for reload, since nothing changed.
        assertFalse(Utilities.reloadDocumentsList);
        Host.operator("outage", "{\"On\":false}");
        // The server still holds the document as Approved.
        assertEquals("Approved", serverDocument("DriverDocuments", 2).get("State").getAsString());
    }

    @Test
    public void cancelledPickerOrCropUploadsNothing() throws IOException
    {
        activity = DocumentsActivityTest.openDocuments().get();
        DocumentFragment fragment = open("Logbook V5C");

        // Tapping the image opens the same picker as Update, with request code 200.
        fragment.imageView_documentImage.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(200, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick starts no crop.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        fragment.imageView_documentImage.performClick();
        picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(pictureFile()));
        Intent cropIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropIntent).setup().get();
        // Cancel on the crop screen; its result is passed back as it is.
        crop.findViewById(R.id.button_cropCancel).performClick();
        shadowOf(activity).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        // Neither path starts an upload, the progress dialog is not showing, and the state message
        // is unchanged.
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
        assertFalse(fragment.dlg.isShowing());
        assertEquals("Awaiting approval", fragment.textView_documentTypeErrorMessage.getText().toString());
    }
}
