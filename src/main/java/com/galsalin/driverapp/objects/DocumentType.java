package com.galsalin.driverapp.objects;

/**
 * A document the driver or the vehicle must hold. State is "Approved", "Pending" or "Rejected"
 * (or the text "null" when the server sent none), DocumentState is "info", "error" or "done", and
 * OwnerType is "Driver" or "Vehicle". OwnerType is set on the client after the list arrives.
 */
public class DocumentType {
    int Id;
    String Title, State, ErrorMessage, DocumentState, OwnerType;
    boolean IsUploaded, IsExpiring;

    public int getId() {
        return Id;
    }

    public String getTitle() {
        return Title;
    }

    public String getState() {
        return State;
    }

    public void setState(String state) {
        State = state;
    }

    public String getErrorMessage() {
        return ErrorMessage;
    }

    public String getDocumentState() {
        return DocumentState;
    }

    public String getOwnerType() {
        return OwnerType;
    }

    public void setOwnerType(String ownerType) {
        OwnerType = ownerType;
    }

    public boolean isUploaded() {
        return IsUploaded;
    }

    public boolean isExpiring() {
        return IsExpiring;
    }
}
