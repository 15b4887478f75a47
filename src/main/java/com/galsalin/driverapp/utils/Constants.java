/*
 * Holds app-wide string keys, status names, notification IDs and numeric codes shared by the
 * services and screens, plus a static map from vehicle-type keys to display labels. The only
 * runtime work is the static block that fills VehicleTypes when the class is first loaded. Because
 * the class is abstract it cannot be instantiated, and every value is read statically.
 */
package com.galsalin.driverapp.utils;

import java.util.HashMap;

public abstract class Constants {

    public static final String LOCAL_TEST_URL = "https://local-tunnel.example";

    public static final String TEST_URL = "https://test-api.example";

    public static final String LIVE_URL = "https://api.example";

    /**
     * Selects which of the three server roots is used; FlavourConstants declares its own BASE_URL,
     * which is bound to the live root instead.
     */
    public static final String BASE_URL = TEST_URL;

    /**
     * 30 * 1000 = 30,000 milliseconds, that is 30 seconds.
     */
    public static final int JobAlertTimeInMilliseconds = 30 * 1000;

    public static final int NEW_JOB_NOTIFICATION_ID = 777;
    /**
     * Kept distinct from NEW_JOB_NOTIFICATION_ID and from NOTIFICATION_ID.FOREGROUND_SERVICE
     * (101), since Android replaces a posted notification when a new one reuses its ID.
     */
    public static final int UPDATE_JOB_NOTIFICATION_ID = 778;

    public static final String DocumentOwnerTypeDriver = "Driver";
    public static final String DocumentOwnerTypeVehicle = "Vehicle";

    public static final String DocumentHubStateApproved = "Approved";
    public static final String DocumentHubStatePending = "Pending";
    public static final String DocumentHubStateRejected = "Rejected";

    public static final String DocumentStateInfo = "info";
    public static final String DocumentStateError = "error";
    public static final String DocumentStateDone = "done";

    public static final String JOB_BOOKING_JSON = "JOB_BOOKING_JSON";
    public static final String UPDATE_JOB_BOOKING_JSON = "UPDATE_JOB_BOOKING_JSON";

    public static final String JOB_STATUS_NO_SHOW = "NoShow";
    public static final String JOB_STATUS_CANCEL = "Cancelled";
    public static final String JOB_STATUS_COMPLETE = "Complete";
    public static final String JOB_STATUS_IN_PROGRESS = "InProgress";
    public static final String JOB_STATUS_ACCEPT = "Accept";
    public static final String JOB_STATUS_REJECT = "Reject";
    public static final String JOB_STATUS_RELEASED = "Released";
    public static final String JOB_STATUS_ACCEPT_LATER_JOB = "AcceptLaterJob";
    /**
     * Matches the "OrderId" extra key that UpdateOrderService reads from its intent bundle.
     */
    public static final String ORDER_ID = "OrderId";

    public static final String PaymentModelMeter = "Meter";
    public static final String PaymentModelFixed = "Fixed";
    public static final String PaymentModelTimely = "Timely";

    public static final String NoReceiverErrorMessage = "No receiver received. There is nowhere to send the result.";
    /**
     * Extra key under which each service looks up its ResultReceiver; when it is absent, the
     * service logs NoReceiverErrorMessage and does nothing else.
     */
    public static final String RECEIVER = "RECEIVER";

    public static final String Broadcast_new_coords = "new_coords";
    public static final String Broadcast_update_order = "order_update";
    public static final String Broadcast_job_booking = "job_booking";
    public static final String Broadcast_send_driver_status = "send_driver_status";

    public static final String AppVersion = "v10.6.5";
    /**
     * Evaluated at compile time to "Android " followed by AppVersion, and sent in every
     * RequestMessage the services build.
     */
    public static final String AppNameAndVersion = "Android " + AppVersion;

    public static final String DRIVER_STATUS_AVAILABLE = "Available";
    public static final String DRIVER_STATUS_NOT_AVAILABLE = "NotAvailable";
    public static final String DRIVER_STATUS_ARRIVED_AT_PICKUP = "ArrivedAtPickup";
    public static final String DRIVER_STATUS_DRIVING_TO_PICKUP = "DrivingToPickup";
    public static final String DRIVER_STATUS_DRIVING_TO_DESTINATION = "DrivingToDestination";
    public static final String DRIVER_STATUS_EMERGENCY = "Emergency";

    /**
     * Rounding modes are plain int codes from 0 to 6, with 0 meaning no rounding;
     * FlavourConstants.roundFare holds one of them.
     */
    public static final int roundFareDownToPound = 1;
    public static final int roundFareUpToPound = 2;
    public static final int roundFareDownTo10Pence = 3;
    public static final int roundFareUpTo10Pence = 4;
    public static final int roundFareToTheNearestPound = 5;
    public static final int roundFareToTheNearest10Pence = 6;
    public static final int doNotRoundFare = 0;

    /**
     * Keys are compact identifiers and values are the labels shown to users, for example "MiniBus"
     * maps to "Minibus" and "TukTuk" to "Tuk-Tuk". HashMap keeps no insertion order, so iterating
     * it does not follow the order of the puts below.
     */
    public static final HashMap<String, String> VehicleTypes = new HashMap<>();

    static {
        VehicleTypes.put("Car", "Car");
        VehicleTypes.put("MPV", "MPV");
        VehicleTypes.put("MiniBus", "Minibus");
        VehicleTypes.put("Coach", "Coach");
        VehicleTypes.put("ExecutiveCar", "Executive Car");
        VehicleTypes.put("LuxuryCar", "Luxury Car");
        VehicleTypes.put("ExecutiveMPV", "Executive MPV");
        VehicleTypes.put("EstateCar", "Estate Car");
        VehicleTypes.put("MPV7", "MPV 7");
        VehicleTypes.put("BlackCab", "Black Cab");
        VehicleTypes.put("SmallVan", "Small Van");
        VehicleTypes.put("MediumVan", "Medium Van");
        VehicleTypes.put("LargeVan", "Large Van");
        VehicleTypes.put("GiantVan", "Giant Van");
        VehicleTypes.put("MotorCycle", "Motorcycle");
        VehicleTypes.put("PrestigeCar", "Prestige Car");
        VehicleTypes.put("TukTuk", "Tuk-Tuk");
        VehicleTypes.put("NanoCar", "Nano Car");
    }

    /**
     * Interface fields are implicitly public, static and final, so these action strings are
     * constants even without the final keyword.
     */
    public interface ACTION {
        public static String MAIN_ACTION = "com.galsalin.driverapp.foregroundservice.action.main";
        public static String PREV_ACTION = "com.galsalin.driverapp.foregroundservice.action.prev";
        public static String PLAY_ACTION = "com.galsalin.driverapp.foregroundservice.action.play";
        public static String NEXT_ACTION = "com.galsalin.driverapp.foregroundservice.action.next";
        public static String STARTFOREGROUND_ACTION = "com.galsalin.driverapp.foregroundservice.action.startforeground";
        public static String STOPFOREGROUND_ACTION = "com.galsalin.driverapp.foregroundservice.action.stopforeground";
    }

    public interface NOTIFICATION_ID {
        public static int FOREGROUND_SERVICE = 101;
    }
}
