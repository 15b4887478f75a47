/*
 * Fetches the driver's and the vehicle's document types through two separately started services
 * and merges them into one list, driver types first, that backs the ListView. Requests and replies
 * pass through static fields in Utilities: getDocumentTypes writes both request payloads before
 * starting the services, and each DocumentTypesResultReceiver reads and then clears its own
 * response payload. The pendingRequests counter decides when the progress dialog closes. An opened
 * document sits in a container on the fragment back stack. When the stack empties again, the
 * container hides, the toolbar is restored and the Utilities.reloadDocumentsList flag is checked.
 */
package com.galsalin.driverapp.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galsalin.driverapp.R;
import com.galsalin.driverapp.fragments.DocumentFragment;
import com.galsalin.driverapp.objects.DocumentType;
import com.galsalin.driverapp.requestPayloads.GetAllDriverDocumentTypesRequestPayload;
import com.galsalin.driverapp.requestPayloads.GetAllVehicleDocumentTypesRequestPayload;
import com.galsalin.driverapp.services.GetAllDriverDocumentTypesService;
import com.galsalin.driverapp.services.GetAllVehicleDocumentTypesService;
import com.galsalin.driverapp.utils.ActiveActivitiesTracker;
import com.galsalin.driverapp.utils.Constants;
import com.galsalin.driverapp.utils.Utilities;
import com.galsalin.driverapp.utils.imageCropper.CropImage;

import java.util.ArrayList;

/**
 * Lists the driver's and then the vehicle's document types with their state. A tap opens
 * DocumentFragment over the list; after an upload there (Utilities.reloadDocumentsList) the list
 * is fetched again when it shows again.
 */
public class DocumentsActivity extends AppCompatActivity implements DocumentFragment.OnDocumentFragmentInteractionListener {

    /**
     * openDocument registers DocumentFragment under this tag, and onExpiryDateSelected and
     * onActivityResult look it up by the same tag.
     */
    static final String DOCUMENT_FRAGMENT_TAG = "documentFragment";

    /**
     * Replaced on every getDocumentTypes call, and the receivers dismiss whichever dialog is
     * current.
     */
    ProgressDialog dlg;

    Toolbar toolbar;
    TextView textView_documentsError;
    ListView listView_documents;
    FrameLayout frameLayout_documentContainer;

    /**
     * Holds the last successful driver reply. A failed reply leaves it empty.
     */
    ArrayList<DocumentType> driverDocumentTypes = new ArrayList<>();
    ArrayList<DocumentType> vehicleDocumentTypes = new ArrayList<>();
    /**
     * This is the adapter's backing list, because it is passed to the ArrayAdapter constructor. It
     * must be changed in place and never reassigned, or the ListView stops following it.
     */
    ArrayList<DocumentType> documentTypes = new ArrayList<>();
    DocumentTypesAdapter documentTypesAdapter;

    /**
     * The progress dialog closes when both lists have replied.
     */
    int pendingRequests;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documents);

        toolbar = findViewById(R.id.toolbar_documents);
        textView_documentsError = findViewById(R.id.textView_documentsError);
        listView_documents = findViewById(R.id.listView_documents);
        frameLayout_documentContainer = findViewById(R.id.frameLayout_documentContainer);

        showToolbar();

        documentTypesAdapter = new DocumentTypesAdapter();
        listView_documents.setAdapter(documentTypesAdapter);
        listView_documents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes documentTypes directly because the adapter wraps that same
                // list.
                openDocument(documentTypes.get(position));
            }
        });

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Only an empty stack means the list is in front again, so a push or a partial pop
                // changes nothing here.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    frameLayout_documentContainer.setVisibility(View.GONE);
                    showToolbar();
                    reloadIfNeeded();
                }
            }
        });

        // A document restored with the activity stays in front.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            frameLayout_documentContainer.setVisibility(View.VISIBLE);
        }

        // The flag is cleared before the first fetch. Otherwise a flag left set earlier would make
        // the onResume that follows onCreate fetch a second time.
        Utilities.reloadDocumentsList = false;
        getDocumentTypes();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While a document is open the reload waits, and the back stack listener performs it once
        // the document is popped.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            reloadIfNeeded();
        }
    }

    private void reloadIfNeeded() {
        // The flag is reset before fetching, so one upload causes exactly one reload.
        if (Utilities.reloadDocumentsList) {
            Utilities.reloadDocumentsList = false;
            getDocumentTypes();
        }
    }

    /**
     * DocumentFragment puts its own toolbar in place of this one, so it is set again whenever the
     * list shows.
     */
    private void showToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Both services read their request from Utilities, so the requests are set before they start.
     */
    private void getDocumentTypes() {
        // The error text is cleared here because the receivers append each new error to whatever
        // text is already shown.
        textView_documentsError.setText("");
        textView_documentsError.setVisibility(View.GONE);

        Utilities.getAllDriverDocumentTypesRequestPayload = new GetAllDriverDocumentTypesRequestPayload(
                Utilities.getSaveData(this, "operator_user_id"),
                Utilities.getSaveData(this, "driver_id"));
        Utilities.getAllVehicleDocumentTypesRequestPayload = new GetAllVehicleDocumentTypesRequestPayload(
                Utilities.getSaveData(this, "operator_user_id"),
                Utilities.getSaveData(this, "vehicle_id"));

        // The counter is set before either service starts so that both replies find it at 2. Each
        // reply then decrements it.
        pendingRequests = 2;
        dlg = new ProgressDialog(this);
        dlg.setTitle("Please wait.");
        dlg.setMessage("Getting documents...");
        dlg.show();

        Intent driverIntent = new Intent(this, GetAllDriverDocumentTypesService.class);
        // The Handler is created on the main thread, so onReceiveResult runs there and can touch
        // the views. ownerType tells the receiver which list and which static response it handles.
        driverIntent.putExtra("RECEIVER", new DocumentTypesResultReceiver(new Handler(), Constants.DocumentOwnerTypeDriver));
        startService(driverIntent);

        Intent vehicleIntent = new Intent(this, GetAllVehicleDocumentTypesService.class);
        vehicleIntent.putExtra("RECEIVER", new DocumentTypesResultReceiver(new Handler(), Constants.DocumentOwnerTypeVehicle));
        startService(vehicleIntent);
    }

    private void openDocument(DocumentType documentType) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The first pair animates the push, and the second pair animates the pop when going back.
        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        fragmentTransaction.replace(R.id.frameLayout_documentContainer, DocumentFragment.newInstance(documentType), DOCUMENT_FRAGMENT_TAG);
        // Putting the document on the back stack makes back and up pop the document first, and
        // that pop fires the back stack listener.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        // The container becomes visible at once, and only the back stack listener hides it again.
        frameLayout_documentContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Receives one of the two lists. A failed list stays empty and its message is shown above the
     * other.
     */
    class DocumentTypesResultReceiver extends ResultReceiver {
        /**
         * Only the driver constant is tested, so any other value is handled as the vehicle list.
         */
        final String ownerType;

        public DocumentTypesResultReceiver(Handler handler, String ownerType) {
            super(handler);
            this.ownerType = ownerType;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            // The dialog closes only on the second reply. For example, if the driver reply arrives
            // first, the counter goes from 2 to 1 and the dialog stays; the vehicle reply then
            // takes it to 0 and closes it.
            pendingRequests--;
            if (pendingRequests == 0 && dlg != null)
                dlg.dismiss();

            // A missing "error" entry counts as success.
            String error = resultData.getString("error");

            if (ownerType.equals(Constants.DocumentOwnerTypeDriver)) {
                // The list is cleared before the add, so a reply replaces the previous data
                // instead of appending to it.
                driverDocumentTypes.clear();
                if (error == null)
                    driverDocumentTypes.addAll(Utilities.getAllDriverDocumentTypesResponsePayload.getDriverDocumentTypes());
                // The static response is dropped once read, whether the request succeeded or
                // failed.
                Utilities.getAllDriverDocumentTypesResponsePayload = null;
            } else {
                vehicleDocumentTypes.clear();
                if (error == null)
                    vehicleDocumentTypes.addAll(Utilities.getAllVehicleDocumentTypesResponsePayload.getVehicleDocumentTypes());
                Utilities.getAllVehicleDocumentTypesResponsePayload = null;
            }

            if (error != null) {
                CharSequence shown = textView_documentsError.getText();
                // If both requests fail, both messages are shown, one per line, in the order the
                // replies arrived.
                textView_documentsError.setText(shown.length() == 0 ? error : shown + "\n" + error);
                textView_documentsError.setVisibility(View.VISIBLE);
            }

            // The merged list is rebuilt after every reply, so the first list to arrive shows
            // before the second one does.
            documentTypes.clear();
            documentTypes.addAll(driverDocumentTypes);
            documentTypes.addAll(vehicleDocumentTypes);
            documentTypesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * One row per document type: its title and its state, or the server's message when it has no
     * review state.
     */
    class DocumentTypesAdapter extends ArrayAdapter<DocumentType> {
        DocumentTypesAdapter() {
            // getItem reads from documentTypes because it is the list handed to the superclass.
            super(DocumentsActivity.this, R.layout.documents_list_item, documentTypes);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and a new row is inflated only when there is none.
            View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.documents_list_item, parent, false);
            TextView textView_title = view.findViewById(R.id.textView_documentItemTitle);
            TextView textView_state = view.findViewById(R.id.textView_documentItemState);

            DocumentType documentType = getItem(position);
            String state = documentType.getState();
            int stateColor;
            if (state.equals(Constants.DocumentHubStateApproved)) {
                stateColor = R.color.blue;
            } else if (state.equals(Constants.DocumentHubStatePending)) {
                stateColor = R.color.myorange;
            } else if (state.equals(Constants.DocumentHubStateRejected)) {
                stateColor = R.color.myred;
            } else {
                // For any other state, the row shows the document type's error message. It is red
                // when getDocumentState equals DocumentStateError and myblue otherwise.
                state = documentType.getErrorMessage();
                stateColor = Constants.DocumentStateError.equals(documentType.getDocumentState()) ? R.color.myred : R.color.myblue;
            }

            textView_title.setText(documentType.getTitle());
            textView_state.setText(state);
            textView_state.setTextColor(ContextCompat.getColor(DocumentsActivity.this, stateColor));
            return view;
        }
    }

    /**
     * Called by DocumentExpiryDatePickerFragment with the picked date (month zero-based).
     */
    public void onExpiryDateSelected(int year, int month, int dayOfMonth) {
        // The cast assumes that whatever is stored under this tag is a DocumentFragment, which
        // holds because openDocument is the only place that uses the tag.
        DocumentFragment documentFragment = (DocumentFragment) getSupportFragmentManager().findFragmentByTag(DOCUMENT_FRAGMENT_TAG);
        if (documentFragment != null) {
            documentFragment.OnExpiryDateSelected(year, month, dayOfMonth);
        }
    }

    /**
     * DocumentFragment starts the image picker through this activity, so the picker's result (200)
     * arrives here and is handed to the fragment. The crop result goes to the fragment by itself.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes are left to the superclass.
        if (requestCode == CropImage.PICK_IMAGE_REQUEST_CODE) {
            Fragment documentFragment = getSupportFragmentManager().findFragmentByTag(DOCUMENT_FRAGMENT_TAG);
            if (documentFragment != null) {
                documentFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves exactly like back, so it pops an open document before it closes the list.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Only affects the transition when there was no document to pop and the activity finishes.
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Together with onStop, this lets the tracker know whether any screen of the app is in
        // front.
        ActiveActivitiesTracker.activityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActiveActivitiesTracker.activityStopped();
    }

    /**
     * Required by the listener interface; nothing is done with the Uri.
     */
    @Override
    public void onDocumentFragmentInteraction(Uri uri) {

    }
}
