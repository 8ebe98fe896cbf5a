package io.predict;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.support.annotation.RequiresPermission;

import io.predict.sdk.detection.services.PIOMainService;

/**
 * Predict IO API class. Do not initialize directly, use {@link #getInstance(Context)} instead
 */
@SuppressWarnings("unused")
public class PredictIO {

  public static final String DEPARTED_EVENT = "DEPARTED_EVENT";
  public static final String CANCELED_DEPARTURE_EVENT = "CANCELED_DEPARTURE_EVENT";
  public static final String SUSPECTED_ARRIVAL_EVENT = "SUSPECTED_ARRIVAL_EVENT";
  public static final String ARRIVED_EVENT = "ARRIVED_EVENT";
  public static final String SEARCHING_PARKING_EVENT = "SEARCHING_PARKING_EVENT";
  public static final String DETECTED_TRANSPORTATION_MODE_EVENT =
      "DETECTED_TRANSPORTATION_MODE_EVENT";
  public static final String BEING_STATIONARY_AFTER_ARRIVAL_EVENT =
      "BEING_STATIONARY_AFTER_ARRIVAL_EVENT";
  public static final String TRAVELED_BY_AIRPLANE_EVENT = "TRAVELED_BY_AIRPLANE_EVENT";
  private static Context sContext;
  private static PredictIO sPredictIO = null;
  public static final String SDK_VERSION = "4.0.0";

  private static PredictIOListener sPredictIOListener;
  private static PIOActivationListener sPIOActivationListener;
  private boolean mEnabled;
  private boolean mSearchEnabled;

  /** @hide */
  private PredictIO() {
    // Both flags are read once, when the singleton is created. The later setters update them in
    // memory only through this class.
    this.mEnabled = ConfigChecker.isActivated(sContext);
    this.mSearchEnabled = SettingsStore.getInstance(sContext).isSearchEnabled();
  }

  /**
   * Returns PredictIO singleton instance
   *
   * @param context App context
   * @return PredictIO singleton instance, or <b>null</b> if context is null
   */
  public static PredictIO getInstance(Context context) {
    // A null context returns null and leaves the cached context untouched. Callers must handle
    // null.
    if (context == null) return null;
    // The context is replaced on every call, so all instance methods use whichever context was
    // passed most recently.
    sContext = context;
    // The check-then-create is not synchronized. Concurrent first calls could each construct an
    // instance.
    if (sPredictIO == null) sPredictIO = new PredictIO();
    return sPredictIO;
  }

  /**
   * Enables or disables searching in perimeter. The setting is applied immediately when the SDK
   * is enabled, otherwise on the next {@link #start(PIOActivationListener)}
   *
   * @see #isSearchingInPerimeterEnabled()
   */
  public void enableSearchingInPerimeter(boolean enabled) {
    mSearchEnabled = enabled;
    // While the SDK is disabled, only the field changes. start() later passes mSearchEnabled to
    // ConfigChecker.
    if (mEnabled) {
      ConfigChecker.setTrackerEnabled(sContext, enabled);
    }
  }

  /**
   * Start Predict SDK and keep the given activation listener
   */
  @RequiresPermission(allOf = Manifest.permission.ACCESS_FINE_LOCATION)
  public void start(final PIOActivationListener activationListener) throws Exception {
    // The listener is stored before ConfigChecker.start. If start throws, the listener stays set
    // but mEnabled remains false.
    sPIOActivationListener = activationListener;
    ConfigChecker.startTracker(sContext, mSearchEnabled);
    this.mEnabled = true;
  }

  /**
   * Stop Predict SDK
   */
  public void stop() {
    this.mEnabled = false;
    ConfigChecker.stopTracker(sContext);
  }

  /**
   * Report Predict SDK status
   *
   * @return PIO Status
   */

  public PredictIOStatus getStatus() {
    // A running service takes precedence over every other condition. The remaining checks only
    // explain why the SDK is not running.
    if (PredictUtils.isServiceRunning(sContext, PIOMainService.class)) {
      return PredictIOStatus.ACTIVE;
    } else if (!mEnabled) {
      return PredictIOStatus.IN_ACTIVE;
    } else if (!PredictUtils.isGpsEnabled(sContext)) {
      return PredictIOStatus.LOCATION_DISABLED;
    } else if (PredictUtils.isAirplaneModeOn(sContext)) {
      return PredictIOStatus.AIRPLANE_MODE_ENABLED;
    } else if (!PredictUtils.hasAllPermissions(sContext)) {
      return PredictIOStatus.INSUFFICIENT_PERMISSION;
    }

    // This is reached when the SDK is enabled, all checks pass, and the service is still not
    // running.
    return PredictIOStatus.IN_ACTIVE;
  }

  /**
   * Indicates whether searching in perimeter is enabled
   *
   * @return True if enabled, false otherwise
   * @see #enableSearchingInPerimeter(boolean)
   */
  public boolean isSearchingInPerimeterEnabled() {
    return this.mSearchEnabled;
  }

  /**
   * Sets listener for trip events
   *
   */
  public void setListener(PredictIOListener listener) {
    sPredictIOListener = listener;
  }

  /**
   * Returns instance of the listener attached to {@link PredictIO} singleton
   *
   * @return Instance of PredictIOListener or <b>null</b> if not attached
   */
  public PredictIOListener getListener() {
    return sPredictIOListener;
  }

  /**
   * Returns the activation listener passed to {@link #start(PIOActivationListener)}
   *
   * @return Instance of PIOActivationListener or <b>null</b> if not attached
   */
  public PIOActivationListener getActivationListener() {
    return sPIOActivationListener;
  }

  /**
   * Retrieves home zone
   *
   * @return Home zone
   */
  @SuppressWarnings("unused")
  public PIOZone getHomeZone() {
    return ZoneManager.getInstance().getHomeZone(sContext);
  }

  /**
   * Retrieves work zone
   *
   * @return Work zone
   */
  @SuppressWarnings("unused")
  public PIOZone getWorkZone() {
    return ZoneManager.getInstance().getWorkZone(sContext);
  }

  /**
   * Clears zone history
   */
  @SuppressWarnings("unused") public void clearZoneHistory() {
    ZoneManager.getInstance().reset(sContext);
  }

  /**
   * Device identifier used by PredictIO
   *
   * @return Device identifier
   */
  @SuppressWarnings("unused") public String getDeviceIdentifier() {
    return PredictUtils.getDeviceId(sContext);
  }

  /**
   * Return all dangerous permissions which need to be granted to keep Predict SDK in proper
   * operational state
   *
   * @return Dangerous permissions
   */
  public static String[] getAllRequiredDangerousPermissions() {
    return new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION
    };
  }

  /**
   * Passes the application instance to the SDK when it is enabled
   *
   * @param application Application instance
   */
  public void setAppOnCreate(final Application application) {
    // The application is passed on only after start() or when the persisted enabled flag is set.
    if (!mEnabled) return;
    ConfigChecker.onAppCreated(application);
  }

  /**
   * Sets a custom parameter
   *
   * @param key Parameter key
   * @param value Parameter value
   */
  public void setCustomParameter(String key, String value) {
    ConfigChecker.recordEvent(sContext, key, value);
  }

  /**
   * Sets the webhook URL
   *
   * @param url Webhook URL
   */
  public void setWebhookURL(String url) {
    ConfigChecker.setWebhookUrl(sContext, url);
  }

  /**
   * Predict SDK Service activation listener
   */
  public interface PIOActivationListener {
    /**
     * Called when PredictIO started successfully
     */
    void onActivated();

    /**
     * When PIO failed during start
     */
    void onActivationFailed(int statusCode);
  }
}
