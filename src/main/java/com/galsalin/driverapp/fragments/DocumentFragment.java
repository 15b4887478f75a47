/*
 * Shows one driver or vehicle document, downloads its current image and expiry date when the view
 * is built, and lets the user replace the image and, for expiring documents, the date. A
 * DocumentType arrives as Gson JSON in the arguments and is rebuilt as the driver or vehicle
 * subtype. That subtype then chooses, for every request, between the driver and vehicle services,
 * id keys and receivers. Replacing an image runs pick, an optional storage permission request,
 * crop, scaling to at most 800 pixels per side and Base64 encoding. It then either uploads at once
 * or, for expiring documents, shows a date picker, and OnExpiryDateSelected sends image and date
 * together. Each request puts its payload in a static Utilities field and starts a service with a
 * ResultReceiver; the receiver reads the matching static response field, updates the views,
 * dismisses the shared progress dialog and clears that field.
 */
package com.galsalin.driverapp.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.galsalin.driverapp.R;
import com.galsalin.driverapp.objects.DocumentType;
import com.galsalin.driverapp.objects.DriverDocumentType;
import com.galsalin.driverapp.objects.VehicleDocumentType;
import com.galsalin.driverapp.requestPayloads.DownloadDriverDocumentImageRequestPayload;
import com.galsalin.driverapp.requestPayloads.DownloadVehicleDocumentImageRequestPayload;
import com.galsalin.driverapp.requestPayloads.UploadDriverDocumentImageRequestPayload;
import com.galsalin.driverapp.requestPayloads.UploadVehicleDocumentImageRequestPayload;
import com.galsalin.driverapp.services.DownloadDriverDocumentImageService;
import com.galsalin.driverapp.services.DownloadVehicleDocumentImageService;
import com.galsalin.driverapp.services.UploadDriverDocumentImageService;
import com.galsalin.driverapp.services.UploadVehicleDocumentImageService;
import com.galsalin.driverapp.utils.Utilities;
import com.galsalin.driverapp.utils.imageCropper.CropActivity;
import com.galsalin.driverapp.utils.imageCropper.CropImage;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DocumentFragment extends Fragment {
    /**
     * Bundle keys for the Gson JSON of the document type and for its owner type; newInstance
     * writes both and onCreate reads them back.
     */
    private static final String ARG_DOCUMENT_TYPE_JSON = "param1";
    private static final String ARG_OWNER_TYPE = "param2";


    /**
     * Raw argument values; ownerType decides which DocumentType subclass the JSON is parsed into.
     */
    private String documentTypeJson;
    private String ownerType;

    /**
     * Request code for the crop screen, checked in onActivityResult to tell its result apart from
     * CropImage.PICK_IMAGE_REQUEST_CODE.
     */
    public static final int CROP_ACTIVITY_REQUEST_CODE = 999;

    /**
     * Host activity, cast in onAttach and set back to null in onDetach.
     */
    private OnDocumentFragmentInteractionListener mListener;

    public DocumentFragment() {
        // Required empty public constructor
    }

    /**
     * Rebuilt in onCreate as DriverDocumentType or VehicleDocumentType; every later instanceof
     * check on it picks the driver or vehicle request path.
     */
    private DocumentType documentType;

    Toolbar toolbar;
    TextView textView_documentTitle;
    ImageView imageView_documentImage;
    Button button_update;
    TextView textView_expiryDate;
    Button button_updateExpiryDate;
    LinearLayout linearLayout_errorMessage;
    TextView textView_documentTypeErrorMessage;
    ImageView imageView_documentTypeStatusIcon;

    /**
     * Progress dialog shared by the download and every upload; each new request replaces it, and
     * whichever receiver answers dismisses the current one.
     */
    ProgressDialog dlg;

    /**
     * Base64 of the last scaled crop, kept between the crop result and the expiry-date choice so
     * OnExpiryDateSelected can send it; set to null when only the date is being changed.
     */
    String theImage;
    /** A picked image that waits for the storage permission (request 201) before cropping. */
    Uri pickedImageUri;

    /**
     * Serializes the whole document type with Gson and stores its owner type separately, because
     * the JSON alone does not tell onCreate which subclass to rebuild. Example: owner type
     * "Driver" restores a DriverDocumentType, and any other value restores a VehicleDocumentType.
     */
    public static DocumentFragment newInstance(DocumentType documentType) {
        DocumentFragment fragment = new DocumentFragment();
        Bundle args = new Bundle();
        Gson gson = new Gson();
        String jsonDocumentType = gson.toJson(documentType);
        args.putString(ARG_DOCUMENT_TYPE_JSON, jsonDocumentType);
        args.putString(ARG_OWNER_TYPE, documentType.getOwnerType());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets onOptionsItemSelected receive the toolbar's home (up) item.
        setHasOptionsMenu(true);

        // The fragment must be created through newInstance: without arguments documentType stays
        // null, and onCreateView calls methods on it.
        if (getArguments() != null) {
            documentTypeJson = getArguments().getString(ARG_DOCUMENT_TYPE_JSON);
            ownerType = getArguments().getString(ARG_OWNER_TYPE);

            // ownerType must be non-null here, as equals is called on it; the comparison is
            // case-sensitive, so only the exact string "Driver" selects the driver subtype.
            if (ownerType.equals("Driver")) {
                documentType = new Gson().fromJson(documentTypeJson, DriverDocumentType.class);
            } else {
                documentType = new Gson().fromJson(documentTypeJson, VehicleDocumentType.class);
            }
        }

        // The receivers are built here on the main thread, so each Handler is bound to the main
        // looper and onReceiveResult runs there, where it may touch the views. They must exist
        // before onCreateView hands one to the download service.
        uploadDriverDocumentImageResultReceiver = new UploadDriverDocumentImageResultReceiver(new Handler());
        downloadDriverDocumentImageResultReceiver = new DownloadDriverDocumentImageResultReceiver(new Handler());

        uploadVehicleDocumentImageResultReceiver = new UploadVehicleDocumentImageResultReceiver(new Handler());
        downloadVehicleDocumentImageResultReceiver = new DownloadVehicleDocumentImageResultReceiver(new Handler());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_document, container, false);

        // Installs this fragment's toolbar as the activity's action bar, hides the title and shows
        // the up arrow handled in onOptionsItemSelected; the host must be an AppCompatActivity or
        // the cast throws.
        toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);

        textView_documentTitle = view.findViewById(R.id.textView_documentTitle);
        button_update = view.findViewById(R.id.button_update);
        imageView_documentImage = view.findViewById(R.id.imageView_documentImage);
        textView_expiryDate = view.findViewById(R.id.textView_expiryDate);
        button_updateExpiryDate = view.findViewById(R.id.button_updateExpiryDate);
        linearLayout_errorMessage = view.findViewById(R.id.linearLayout_errorMessage);
        imageView_documentTypeStatusIcon = view.findViewById(R.id.imageView_documentTypeStatusIcon);
        textView_documentTypeErrorMessage = view.findViewById(R.id.textView_documentTypeErrorMessage);

        button_updateExpiryDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears any pending cropped image, so the upload started after the date is picked
                // carries only the new expiry date and a null image.
                theImage = null;
                new DocumentExpiryDatePickerFragment().show(getActivity().getFragmentManager(), "expiryDatePicker");
            }
        });

        // Chooses the status notice: "Pending" gives an orange reload icon, "Rejected" a red
        // exclamation mark, and any other state falls through to documentState. getState and
        // getDocumentState must not be null, as equals is called on them.
        if (documentType.getState().equals("Pending")) {
            textView_documentTypeErrorMessage.setText(documentType.getErrorMessage());
            textView_documentTypeErrorMessage.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.myorange));
            imageView_documentTypeStatusIcon.setImageDrawable(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.reload));
            linearLayout_errorMessage.setVisibility(View.VISIBLE);
        }
        else if (documentType.getState().equals("Rejected")) {
            textView_documentTypeErrorMessage.setText(documentType.getErrorMessage());
            textView_documentTypeErrorMessage.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.myred));
            imageView_documentTypeStatusIcon.setImageDrawable(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.exclamation_mark));
            linearLayout_errorMessage.setVisibility(View.VISIBLE);
        } else {
            // "done" shows no notice; "error" is red, "info" is blue, and any other value still
            // shows the message with the layout's own colour and icon.
            if (!documentType.getDocumentState().equals("done")) {
                textView_documentTypeErrorMessage.setText(documentType.getErrorMessage());
                if (documentType.getDocumentState().equals("error")) {
                    textView_documentTypeErrorMessage.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.myred));
                    imageView_documentTypeStatusIcon.setImageDrawable(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.exclamation_mark));
                }
                else if (documentType.getDocumentState().equals("info")) {
                    textView_documentTypeErrorMessage.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.myblue));
                    imageView_documentTypeStatusIcon.setImageDrawable(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.info));
                }
                linearLayout_errorMessage.setVisibility(View.VISIBLE);
            }
        }

        // Both checks can hide the date button; only a non-expiring document also gets the fixed
        // text, so an expiring document that is not uploaded just loses the button.
        if (!documentType.isUploaded()) {
            button_updateExpiryDate.setVisibility(View.INVISIBLE);
        }

        if (!documentType.isExpiring()) {
            button_updateExpiryDate.setVisibility(View.INVISIBLE);
            textView_expiryDate.setText("Not expiring");
        }

        textView_documentTitle.setText(documentType.getTitle());
        imageView_documentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shared static flag, reset on every path into the crop screen.
                Utilities.isSquare = false;
                CropImage.startPickImageActivity(getActivity());
            }
        });

        button_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Update reuses the image click, so both start the same pick-and-crop flow.
                imageView_documentImage.performClick();
            }
        });

        // Shown before the download starts and dismissed by the download receiver, whatever the
        // result.
        dlg = new ProgressDialog(getActivity());
        dlg.setTitle("Please wait.");
        dlg.setMessage("Downloading the document...");
        dlg.show();

        // Branches on the rebuilt subtype; each side sets its own static request field and starts
        // its own service.
        if (documentType instanceof DriverDocumentType) {
            // The payload is left in a static Utilities field rather than put in the intent; only
            // the receiver travels as an extra under "RECEIVER". The owner id comes from saved
            // data under "driver_id".
            Utilities.downloadDriverDocumentImageRequestPayload = new DownloadDriverDocumentImageRequestPayload(
                    Utilities.getSaveData(getContext(), "operator_user_id"),
                    Utilities.getSaveData(getContext(), "driver_id"),
                    String.valueOf(documentType.getId()),
                    false,
                    false
            );

            // The answer reaches downloadDriverDocumentImageResultReceiver on the main thread
            // through its Handler.
            Intent serviceIntent = new Intent(getActivity(), DownloadDriverDocumentImageService.class);
            serviceIntent.putExtra("RECEIVER", downloadDriverDocumentImageResultReceiver);
            getActivity().startService(serviceIntent);
        } else {
            // Same as the driver branch, but with the saved "vehicle_id" and the vehicle service
            // and receiver.
            Utilities.downloadVehicleDocumentImageRequestPayload = new DownloadVehicleDocumentImageRequestPayload(
                    Utilities.getSaveData(getContext(), "operator_user_id"),
                    Utilities.getSaveData(getContext(), "vehicle_id"),
                    String.valueOf(documentType.getId()),
                    false,
                    false
            );

            Intent serviceIntent = new Intent(getActivity(), DownloadVehicleDocumentImageService.class);
            serviceIntent.putExtra("RECEIVER", downloadVehicleDocumentImageResultReceiver);
            getActivity().startService(serviceIntent);
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host does not implement the listener, so
        // mListener is set whenever attach succeeds.
        if (context instanceof OnDocumentFragmentInteractionListener) {
            mListener = (OnDocumentFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnDocumentFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so it is not held after detaching.
        mListener = null;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) item is handled, by passing it to the activity's back handling; other
        // items go to the superclass.
        switch(item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnDocumentFragmentInteractionListener {
        void onDocumentFragmentInteraction(Uri uri);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once the storage permission is granted, the picked image goes on to the crop screen.
        if (requestCode == 201 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && pickedImageUri != null) {
            Utilities.isSquare = false;
            // Same crop launch as in onActivityResult, but with the URI stored before the
            // permission request; a denied or empty result starts nothing.
            Intent intentCrop = new Intent(getActivity(), CropActivity.class);
            intentCrop.putExtra("imageUri", pickedImageUri.toString());
            startActivityForResult(intentCrop, CROP_ACTIVITY_REQUEST_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handles two results in turn: the picked image, which leads to the crop or a permission
        // request, and the crop, which is scaled, encoded and then uploaded or held for an expiry
        // date. Any result code other than RESULT_OK, such as a cancelled pick or crop, is
        // ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CropImage.PICK_IMAGE_REQUEST_CODE) {
                // For API >= 23 we need to check specifically that we have permissions to read external storage.
                Uri imageUri = CropImage.getPickImageResultUri(getActivity(), intent);
                // Stays true whenever permission is needed, so no crop is started here; on API M
                // and above the flow continues in onRequestPermissionsResult with request code
                // 201, while below M nothing further happens.
                boolean requirePermissions = false;
                if (CropImage.isReadExternalStoragePermissionsRequired(getActivity(), imageUri)) {

                    // request permissions
                    requirePermissions = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Stored because the permission callback does not receive the URI.
                        pickedImageUri = imageUri;
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
                    }
                }

                if (!requirePermissions) {
                    Utilities.isSquare = false;
                    Intent intentCrop = new Intent(getActivity(), CropActivity.class);
                    intentCrop.putExtra("imageUri", imageUri.toString());
                    startActivityForResult(intentCrop, CROP_ACTIVITY_REQUEST_CODE);
                }
            } else if (requestCode == CROP_ACTIVITY_REQUEST_CODE) {
                // Cropped result read from a shared static field; when it is null, the crop is
                // loaded from Utilities.croppedImageUri in the else branch instead.
                Bitmap image = Utilities.croppedImage;

                if (image != null) {
                    int bWidth = image.getWidth();
                    int bHeight = image.getHeight();
                    // Scales so the longer side is at most 800 while keeping the aspect ratio,
                    // using integer division. Example: 1600x1200 is landscape, so height becomes
                    // 1200*800/1600 = 600 and width 800; 900x1800 becomes 400x800; 1000x333 gives
                    // 333*800/1000 = 266.4, truncated to 266. Images already within 800 keep their
                    // size, and a square one goes through the height branch.
                    int maxLimit = 800;

                    if (bWidth > bHeight) {
                        if (bWidth > maxLimit) {
                            bHeight = bHeight * maxLimit / bWidth;
                            bWidth = maxLimit;
                        }
                    } else {
                        if (bHeight > maxLimit) {
                            bWidth = bWidth * maxLimit / bHeight;
                            bHeight = maxLimit;
                        }
                    }

                    // Filtering is off, so the resize samples pixels without smoothing.
                    image = Bitmap.createScaledBitmap(image, bWidth, bHeight, false);

                    theImage = Utilities.encodeToBase64(image);

                    // Expiring documents wait for a date: the picker is shown and theImage is kept
                    // for OnExpiryDateSelected. Otherwise the upload goes out now with a null
                    // expiry date.
                    if (documentType.isExpiring()) {
                        new DocumentExpiryDatePickerFragment().show(getActivity().getFragmentManager(), "expiryDatePicker");
                    } else if (documentType instanceof DriverDocumentType) {
                        // Handed to the service through a static field, as with the download; the
                        // last argument is the expiry date, null here.
                        Utilities.uploadDriverDocumentImageRequestPayload = new UploadDriverDocumentImageRequestPayload(
                                Utilities.getSaveData(getContext(), "operator_user_id"),
                                Utilities.getSaveData(getContext(), "driver_id"),
                                String.valueOf(documentType.getId()),
                                theImage,
                                false,
                                null
                        );

                        // A fresh dialog replaces dlg, so the upload receiver dismisses this one.
                        dlg = new ProgressDialog(getActivity());
                        dlg.setTitle("Please wait.");
                        dlg.setMessage("Uploading the document...");
                        dlg.show();

                        Intent serviceIntent = new Intent(getActivity(), UploadDriverDocumentImageService.class);
                        serviceIntent.putExtra("RECEIVER", uploadDriverDocumentImageResultReceiver);
                        getActivity().startService(serviceIntent);
                    } else {
                        Utilities.uploadVehicleDocumentImageRequestPayload = new UploadVehicleDocumentImageRequestPayload(
                                Utilities.getSaveData(getContext(), "operator_user_id"),
                                Utilities.getSaveData(getContext(), "vehicle_id"),
                                String.valueOf(documentType.getId()),
                                theImage,
                                false,
                                null
                        );

                        dlg = new ProgressDialog(getActivity());
                        dlg.setTitle("Please wait.");
                        dlg.setMessage("Uploading the document...");
                        dlg.show();

                        Intent serviceIntent = new Intent(getActivity(), UploadVehicleDocumentImageService.class);
                        serviceIntent.putExtra("RECEIVER", uploadVehicleDocumentImageResultReceiver);
                        getActivity().startService(serviceIntent);
                    }
                } else {
                    try {
                        // Fallback when no bitmap was left in Utilities: the crop is read through
                        // the content resolver, and a read failure lands in the IOException
                        // handler.
                        Bitmap croppedImage = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Utilities.croppedImageUri);

                        int bWidth = croppedImage.getWidth();
                        int bHeight = croppedImage.getHeight();
                        int maxLimit = 800;

                        // Same 800-pixel limit on the longer side as above; for example 1200x1600
                        // becomes 600x800.
                        if (bWidth > bHeight) {
                            if (bWidth > maxLimit) {
                                bHeight = bHeight * maxLimit / bWidth;
                                bWidth = maxLimit;
                            }
                        } else {
                            if (bHeight > maxLimit) {
                                bWidth = bWidth * maxLimit / bHeight;
                                bHeight = maxLimit;
                            }
                        }
                        croppedImage = Bitmap.createScaledBitmap(croppedImage, bWidth, bHeight, false);

                        theImage = Utilities.encodeToBase64(croppedImage);

                        // Same choice as the bitmap path: the date picker for expiring documents,
                        // otherwise an immediate driver or vehicle upload.
                        if (documentType.isExpiring()) {
                            new DocumentExpiryDatePickerFragment().show(getActivity().getFragmentManager(), "expiryDatePicker");
                        } else if (documentType instanceof DriverDocumentType){
                            Utilities.uploadDriverDocumentImageRequestPayload = new UploadDriverDocumentImageRequestPayload(
                                    Utilities.getSaveData(getContext(), "operator_user_id"),
                                    Utilities.getSaveData(getContext(), "driver_id"),
                                    String.valueOf(documentType.getId()),
                                    theImage,
                                    false,
                                    null
                            );

                            dlg = new ProgressDialog(getActivity());
                            dlg.setTitle("Please wait.");
                            dlg.setMessage("Uploading the document...");
                            dlg.show();

                            Intent serviceIntent = new Intent(getActivity(), UploadDriverDocumentImageService.class);
                            serviceIntent.putExtra("RECEIVER", uploadDriverDocumentImageResultReceiver);
                            getActivity().startService(serviceIntent);
                        } else {
                            Utilities.uploadVehicleDocumentImageRequestPayload = new UploadVehicleDocumentImageRequestPayload(
                                    Utilities.getSaveData(getContext(), "operator_user_id"),
                                    Utilities.getSaveData(getContext(), "vehicle_id"),
                                    String.valueOf(documentType.getId()),
                                    theImage,
                                    false,
                                    null
                            );

                            dlg = new ProgressDialog(getActivity());
                            dlg.setTitle("Please wait.");
                            dlg.setMessage("Uploading the document...");
                            dlg.show();

                            Intent serviceIntent = new Intent(getActivity(), UploadVehicleDocumentImageService.class);
                            serviceIntent.putExtra("RECEIVER", uploadVehicleDocumentImageResultReceiver);
                            getActivity().startService(serviceIntent);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The user sees a short toast and the stack trace goes to the log.
                        Toast.makeText(getActivity(), "Could not upload the image.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Sends the upload once a date is chosen, carrying theImage (null when started from the date
     * button) together with the date. The date is written in UTC as yyyy-MM-dd'T'HH:mm:ss, the
     * same pattern the receivers parse back.
     */
    public void OnExpiryDateSelected(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        // Only year, month and day are set, so hour, minute and second stay those of the current
        // moment, and month must be zero-based as Calendar.set expects. Converting that local
        // moment to UTC can move the written date by one day in zones away from UTC.
        calendar.set(year, month, dayOfMonth);
        SimpleDateFormat dateFormat = new  SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getDefault());
        Date myDate = calendar.getTime();
        // Only this UTC zone affects the output; the default zone set above is replaced before
        // format is called.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String expiryDate = dateFormat.format(myDate);

        if (documentType instanceof DriverDocumentType) {
            // The last argument is the formatted expiry date; the id keys and services follow the
            // same driver or vehicle split as in onActivityResult.
            Utilities.uploadDriverDocumentImageRequestPayload = new UploadDriverDocumentImageRequestPayload(
                    Utilities.getSaveData(getContext(), "operator_user_id"),
                    Utilities.getSaveData(getContext(), "driver_id"),
                    String.valueOf(documentType.getId()),
                    theImage,
                    false,
                    expiryDate
            );

            dlg = new ProgressDialog(getActivity());
            dlg.setTitle("Please wait.");
            dlg.setMessage("Uploading the document...");
            dlg.show();

            Intent serviceIntent = new Intent(getActivity(), UploadDriverDocumentImageService.class);
            serviceIntent.putExtra("RECEIVER", uploadDriverDocumentImageResultReceiver);
            getActivity().startService(serviceIntent);
        } else {
            Utilities.uploadVehicleDocumentImageRequestPayload = new UploadVehicleDocumentImageRequestPayload(
                    Utilities.getSaveData(getContext(), "operator_user_id"),
                    Utilities.getSaveData(getContext(), "vehicle_id"),
                    String.valueOf(documentType.getId()),
                    theImage,
                    false,
                    expiryDate
            );

            dlg = new ProgressDialog(getActivity());
            dlg.setTitle("Please wait.");
            dlg.setMessage("Uploading the document...");
            dlg.show();

            Intent serviceIntent = new Intent(getActivity(), UploadVehicleDocumentImageService.class);
            serviceIntent.putExtra("RECEIVER", uploadVehicleDocumentImageResultReceiver);
            getActivity().startService(serviceIntent);
        }

    }


    /**
     * Receiver handed to the driver upload service; created in onCreate.
     */
    UploadDriverDocumentImageResultReceiver uploadDriverDocumentImageResultReceiver;

    /**
     * Handles the driver upload result; the absence of an "error" string in the bundle means
     * success.
     */
    class UploadDriverDocumentImageResultReceiver extends ResultReceiver {

        public UploadDriverDocumentImageResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Dismissed first, so the dialog closes on success and on error alike.
            if (dlg != null) {
                dlg.dismiss();
            }

            // resultData must be non-null; an "error" entry marks failure, and its text is shown
            // as a toast.
            String error = resultData.getString("error");

            if (error == null) {
                // On success the notice switches to the orange pending message and reload icon,
                // whatever the document's earlier state, and the shared reloadDocumentsList flag
                // is raised.
                linearLayout_errorMessage.setVisibility(View.VISIBLE);
                imageView_documentTypeStatusIcon.setImageDrawable(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.reload));
                textView_documentTypeErrorMessage.setText(getResources().getString(R.string.document_approval_is_pending));
                textView_documentTypeErrorMessage.setTextColor(getResources().getColor(R.color.myorange));

                Utilities.reloadDocumentsList = true;

                // Read from the static field the service leaves behind; it must be set whenever no
                // error is reported, as getImage is called on it.
                String image = Utilities.uploadDriverDocumentImageResponsePayload.getImage();
                // null, an empty string and the literal text "null" all mean no image, which
                // leaves the current picture in place.
                if (image != null && !image.equals("") && !image.equals("null")) {
                    byte[] decodedString = Base64.decode(image, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    imageView_documentImage.setImageBitmap(bitmap);
                }

                if (documentType.isExpiring()) {
                    if (Utilities.uploadDriverDocumentImageResponsePayload.getExpiryDate() != null &&
                            !Utilities.uploadDriverDocumentImageResponsePayload.getExpiryDate().equals("") &&
                            !Utilities.uploadDriverDocumentImageResponsePayload.getExpiryDate().equals("null")) {
                        // Returned dates are parsed as UTC with the pattern OnExpiryDateSelected
                        // writes, then shown in the local zone as month name, day and year.
                        // parse(String) ignores any text after the seconds.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        SimpleDateFormat sdf2 = new SimpleDateFormat("MMM dd, yyyy");
                        sdf2.setTimeZone(TimeZone.getDefault());
                        try {
                            String formattedExpiryDate = sdf2.format(sdf.parse(Utilities.uploadDriverDocumentImageResponsePayload.getExpiryDate()));
                            textView_expiryDate.setText(formattedExpiryDate);
                        } catch (ParseException e) {
                        }
                        // Reached even when parsing failed, so an expiring document that comes
                        // back with a date always gets its date button; a failed parse only leaves
                        // the old text.
                        button_updateExpiryDate.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // On failure the date button is hidden, so a date-only change is not offered until
                // a later success shows it again.
                button_updateExpiryDate.setVisibility(View.INVISIBLE);
                Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
            }

            // Cleared after every result, so a later result cannot reuse this response.
            Utilities.uploadDriverDocumentImageResponsePayload = null;
        }
    }

    DownloadDriverDocumentImageResultReceiver downloadDriverDocumentImageResultReceiver;

    /**
     * Handles the driver image download started in onCreateView.
     */
    class DownloadDriverDocumentImageResultReceiver extends ResultReceiver {

        public DownloadDriverDocumentImageResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if (dlg != null) {
                dlg.dismiss();
            }

            String error = resultData.getString("error");

            if (error == null) {
                String image = Utilities.downloadDriverDocumentImageResponsePayload.getImage();
                if (image != null && !image.equals("") && !image.equals("null")) {
                    byte[] decodedString = Base64.decode(image, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    imageView_documentImage.setImageBitmap(bitmap);
                }

                if (documentType.isExpiring()) {
                    if (Utilities.downloadDriverDocumentImageResponsePayload.getExpiryDate() != null &&
                            !Utilities.downloadDriverDocumentImageResponsePayload.getExpiryDate().equals("") &&
                            !Utilities.downloadDriverDocumentImageResponsePayload.getExpiryDate().equals("null")) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        SimpleDateFormat sdf2 = new SimpleDateFormat("MMM dd, yyyy");
                        sdf2.setTimeZone(TimeZone.getDefault());
                        try {
                            String formattedExpiryDate = sdf2.format(sdf.parse(Utilities.downloadDriverDocumentImageResponsePayload.getExpiryDate()));
                            textView_expiryDate.setText(formattedExpiryDate);
                        } catch (ParseException e) {
                        }
                        button_updateExpiryDate.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Errors are shown only for uploaded documents, so a document with nothing
                // uploaded yet opens without a toast.
                if (documentType.isUploaded()) {
                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                }
            }

            Utilities.downloadDriverDocumentImageResponsePayload = null;
        }
    }



    UploadVehicleDocumentImageResultReceiver uploadVehicleDocumentImageResultReceiver;

    /**
     * Vehicle counterpart of the driver upload receiver.
     */
    class UploadVehicleDocumentImageResultReceiver extends ResultReceiver {

        public UploadVehicleDocumentImageResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if (dlg != null) {
                dlg.dismiss();
            }

            String error = resultData.getString("error");

            if (error == null) {
                String image = Utilities.uploadVehicleDocumentImageResponsePayload.getImage();
                if (image != null && !image.equals("") && !image.equals("null")) {
                    byte[] decodedString = Base64.decode(image, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    imageView_documentImage.setImageBitmap(bitmap);
                    // Unlike the driver upload receiver, the pending notice and
                    // reloadDocumentsList are set only when the response carries an image.
                    linearLayout_errorMessage.setVisibility(View.VISIBLE);
                    imageView_documentTypeStatusIcon.setImageDrawable(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.reload));
                    textView_documentTypeErrorMessage.setText(getResources().getString(R.string.document_approval_is_pending));
                    textView_documentTypeErrorMessage.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.myorange));
                    Utilities.reloadDocumentsList = true;
                }

                if (documentType.isExpiring()) {
                    if (Utilities.uploadVehicleDocumentImageResponsePayload.getExpiryDate() != null &&
                            !Utilities.uploadVehicleDocumentImageResponsePayload.getExpiryDate().equals("") &&
                            !Utilities.uploadVehicleDocumentImageResponsePayload.getExpiryDate().equals("null")) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        SimpleDateFormat sdf2 = new SimpleDateFormat("MMM dd, yyyy");
                        sdf2.setTimeZone(TimeZone.getDefault());
                        try {
                            String formattedExpiryDate = sdf2.format(sdf.parse(Utilities.uploadVehicleDocumentImageResponsePayload.getExpiryDate()));
                            textView_expiryDate.setText(formattedExpiryDate);
                        } catch (ParseException e) {
                        }
                        button_updateExpiryDate.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Failure hides the date button and shows the error, as in the driver upload
                // receiver.
                button_updateExpiryDate.setVisibility(View.INVISIBLE);
                Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
            }

            Utilities.uploadVehicleDocumentImageResponsePayload = null;
        }
    }

    DownloadVehicleDocumentImageResultReceiver downloadVehicleDocumentImageResultReceiver;

    /**
     * Vehicle counterpart of the driver download receiver; the same rules apply to the image, the
     * date and errors.
     */
    class DownloadVehicleDocumentImageResultReceiver extends ResultReceiver {

        public DownloadVehicleDocumentImageResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if (dlg != null) {
                dlg.dismiss();
            }

            String error = resultData.getString("error");

            if (error == null) {
                String image = Utilities.downloadVehicleDocumentImageResponsePayload.getImage();
                if (image != null && !image.equals("") && !image.equals("null")) {
                    byte[] decodedString = Base64.decode(image, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    imageView_documentImage.setImageBitmap(bitmap);
                }

                if (documentType.isExpiring()) {
                    if (Utilities.downloadVehicleDocumentImageResponsePayload.getExpiryDate() != null &&
                            !Utilities.downloadVehicleDocumentImageResponsePayload.getExpiryDate().equals("") &&
                            !Utilities.downloadVehicleDocumentImageResponsePayload.getExpiryDate().equals("null")) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        SimpleDateFormat sdf2 = new SimpleDateFormat("MMM dd, yyyy");
                        sdf2.setTimeZone(TimeZone.getDefault());
                        try {
                            String formattedExpiryDate = sdf2.format(sdf.parse(Utilities.downloadVehicleDocumentImageResponsePayload.getExpiryDate()));
                            textView_expiryDate.setText(formattedExpiryDate);
                        } catch (ParseException e) {
                        }
                        button_updateExpiryDate.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // As for drivers, errors are shown only when the document has been uploaded.
                if (documentType.isUploaded()) {
                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                }
            }

            // Cleared after every result, so the next download cannot reuse this response.
            Utilities.downloadVehicleDocumentImageResponsePayload = null;
        }
    }



}
