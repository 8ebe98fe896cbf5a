/*
 * Flags a location fix as a detection when recent turning points cluster tightly around it.
 * evaluateLocation drops imprecise fixes and fixes without a bearing, and fills a three-sample
 * bearing window. updateCandidates then turns sharp or accumulated turns into confirmed locations,
 * and slow movement into candidate locations. scoreTrip prunes both lists by age and distance,
 * adds weighted terms for point count, hop length, closeness, stored zones and speed, and reports
 * a hit above 100 points. One shared instance holds all windows, lists and timing state; reset
 * clears the lists and windows, and resetTimes clears the detection time, candidate start and last
 * score.
 */
package io.predict;

import android.location.Location;

import io.predict.testapp.parkybot.PBRecorder;

import java.util.ArrayList;
import java.util.List;

public class ParkingDetector {

	/**
	 * Public status text, overwritten by each scoring pass that has more confirmed than candidate
	 * locations and restored by reset.
	 */
	public static String statusMessage = "Waiting For enough data";
	/**
	 * Counts shown as "confirmed - candidate", refreshed on every scoring pass.
	 */
	public static String pointsSummary = "0-0";
	
	/** Bearing samples to consider for each proximity/moving test */
	private static final int BEARING_SAMPLE_WINDOW = 3;
	
	/** Accumulated turn that adds a confirmed location */
	private static final int TURN_THRESHOLD_DEG = 90;
	
	/** Change in bearing that adds a confirmed location */
	private static final int BEARING_THRESHOLD_DEG = 70;

	/** Confirmed locations farther than this from the current one are dropped */
	private static final int MAX_CLUSTER_DISTANCE_M_MAX = 600;

	/** Candidate locations farther than this from the current one are dropped */
	private static final int MAX_CLUSTER2_DISTANCE_M_MAX = 400;

	/**
	 * 10 minutes in ms; stored locations whose fix time is older than this are pruned.
	 */
	private static final long SINGLETON_GAP_TOLERANCE_MS_MAX = 1000 * 60 * 10;

	public static final float NACTIVITY_CLUSTERING_DISTANCE_M_MAX = 1000.0F;
	public static final float NACTIVITY_CLUSTERING_DISTANCE_M_MAX_ABS = 1200.0F;
	public static final float MIN_SINGLE_POSITION_START_DISTANCE_M = 100.0F;
	public static final float NACTIVITY_CLUSTERING_DISTANCE_M_MIN = 20.0F;
	public static final float NACTIVITY_CLUSTERING_DISTANCE_M_MAX_PROC = 300.0F;
	public static final float NACTIVITY_CLUSTERING_DISTANCE_M_ZONE = 400.0F;
	public static final float NACTIVITY_CLUSTERING_MAX_SCORE_CRC = 40.0F;
	public static final float PRECISE_ACCURACY_METRES = 30.0F;
	public static final float NACTIVITY_CLUSTERING_WEIGHT_LIST2 = 1.5F;
	public static final float NACTIVITY_CLUSTERING_WEIGHT_RLT = 0.0055F;
	public static final float NACTIVITY_CLUSTERING_WEIGHT_ABS = 0.006F;
	public static final float NACTIVITY_CLUSTERING_WEIGHT_CRC = 0.05F;
	public static final float NACTIVITY_CLUSTERING_WEIGHT_MIN = 0.01F;
	public static final float NACTIVITY_CLUSTERING_WEIGHT_SPEED = 0.25F;
	public static final float KMH_PER_METRE_PER_SECOND = 3.6F;
	public static final float PREVENT_INVALID_SIGNAL_SCORE = 100.0F;
	public static final float SLOW_SPEED_KMH = 5.0F;
	public static final float NACTIVITY_CLUSTERING_MAX_SPEED = 40.0F;
	public static final float NACTIVITY_CLUSTERING_MAX_SCORE_SPEED = 40.0F;

	
	/**
	 * An inner class, so each window belongs to a ParkingDetector instance.
	 */
	public class SampleWindow extends ArrayList<LocationSample> {
		private static final long serialVersionUID = 3984375476864582792L;
		int maxSize;
		public SampleWindow(int size){
			this.maxSize = size;
		}
		/**
		 * Maintain FIFO queue
		 */
		@Override
		public boolean add(LocationSample object) {
			// Once full, the oldest sample is dropped before appending, so size never exceeds
			// maxSize.
			if (this.size() >= maxSize)
				this.remove(0);
			return super.add(object);
		}
		
		public double meanBearing() {
		      int size = this.size();
		      double mean;
		      if (size > 1) {
		    	  // Bearings are unwrapped one by one relative to the running angle, so a step
		    	  // across north counts as a small turn. Example: 350, 10 and 20 unwrap to 350,
		    	  // 370 and 380, with mean 366.67, folded back to 6.67.
		    	  double angle = this.get(0).getLocation().getBearing();
		          mean = angle;
		          
		          for (int i = 1; i < size; i++) {
		            double bearing = this.get(i).getLocation().getBearing();
		            double delta = (bearing - angle);
		            if (delta < -180.0) {
		              angle += (delta + 360.0);
		            } else if (delta > 180.0) {
		              angle += (delta - 360.0);
		            } else {
		              angle += delta;
		            }
		            mean += angle;
		          }
		          
		          mean /= size;
		          if (mean >= 360.0) {
		            return mean - 360.0;
		          } else if (mean < 0.0) {
		            return mean + 360.0;
		          } else {
		            return mean;
		          }
		        } else if (size > 0) {
		          // A single sample returns its own bearing, and an empty window returns 0.
		          return this.get(size - 1).getLocation().getBearing();
		        } else {
		          return 0.0;
		        }
			
		}
		
		public double totalTurn() {
			double totalAngle = 0.0;
			
			for (LocationSample object : this) {
				// In turnWindow these are signed degrees, so left and right turns cancel in the
				// sum.
				totalAngle += object.getTurn();
			}				
			return totalAngle;
		}
		
		public void replaceWith(LocationSample object) {
			this.clear();
			this.add(object);
		}
	
		public double averageSpeedKmh() {
			double sum = 0;
			for (LocationSample sample: this) {
				sum += sample.getSpeedKmh();
			}
			// Divides by the capacity, not the current count; updateCandidates only calls this on
			// a full window, so 10, 20 and 30 km/h give 20.
			return sum / this.maxSize;
		}

	}
		
	private static ParkingDetector instance = null;
	/**
	 * Lazily creates the single shared detector; synchronized so concurrent first calls get the
	 * same instance.
	 */
	public static synchronized ParkingDetector getInstance() {
		if (instance == null) instance = new ParkingDetector();
		return instance;
	}
	
	private SampleWindow bearingWindow = new SampleWindow(BEARING_SAMPLE_WINDOW);
	/**
	 * Holds signed turns between the mean and current bearing for Case B, and is cleared whenever
	 * a confirmed location is added.
	 */
	private SampleWindow turnWindow = new SampleWindow(BEARING_SAMPLE_WINDOW);	
	
	/**
	 * Reference point for slow-movement candidates; set from the first accepted fix and moved to
	 * each new candidate.
	 */
	private Location anchorLocation;	
	/**
	 * Set once a slow-movement candidate is added, so only one is added per slow spell; cleared
	 * when speed rises.
	 */
	private boolean candidateSeeded = false;
	
	private ArrayList<Location> confirmedLocations;
	private ArrayList<Location> candidateLocations;
	
	/**
	 * Time the first point entered either empty list; 0 until then.
	 */
	private long candidateStartMs = 0;
	private double lastScore = 0;
	private long detectedAtMs;	
	
	private ParkingDetector() {
		confirmedLocations = new ArrayList<Location>();
		candidateLocations = new ArrayList<Location>();
		candidateStartMs = 0;
		lastScore = 0;
		detectedAtMs = 0;
	}
	
	public long getDetectedAt() {
		return detectedAtMs;
	}
	
	public long getCandidateStart() {
		return candidateStartMs;
	}
	
	public double getLastScore() {
		return lastScore;
	}
	
	public boolean processLocation(Location location) {	
		// evaluateLocation always runs first, so windows and lists update on every fix even when
		// TripTracker reports recent activity. A hit records the current time as TripTracker's
		// last active time.
		if(evaluateLocation(location) && !TripTracker.getInstance().isRecentlyActive()) {
			TripTracker.getInstance().setLastActiveTime(System.currentTimeMillis());
			return true;
		} 
		return false;
	}

	public boolean evaluateLocation(Location location) {
		// Fixes with accuracy worse than 30 m are ignored.
		if (location.getAccuracy() > PRECISE_ACCURACY_METRES) return false;

		double currentBearing = location.getBearing();
		
		// Android reports 0.0 when a fix has no bearing, so such fixes are skipped, as is a
		// heading of exactly 0.
		if (currentBearing == 0.0) return false;
		
		if (anchorLocation == null)
			anchorLocation = location;
		
		/* Do nothing until we have enough samples to begin testing */
		if (bearingWindow.size() < BEARING_SAMPLE_WINDOW) {
			bearingWindow.add(new LocationSample(location,currentBearing));
			return false;
		}

		updateCandidates(location);
		
		boolean result = scoreTrip(location, confirmedLocations, candidateLocations);
		
		// Keeps the first detection time until resetTimes clears it.
		if(result && detectedAtMs==0) {
			detectedAtMs = System.currentTimeMillis();
		}
		
		return result;
	}

	/**
	 * Test if this turn is substantial enough to seed a candidate list
	 */

	private void updateCandidates(Location location) {
		double currentBearing = location.getBearing();
		double meanBearing = bearingWindow.meanBearing();
		double angleDiff = angleDiff(currentBearing, meanBearing);

		// Under a 5 km/h average speed, turning is ignored and only the distance from the anchor
		// matters.
		if (bearingWindow.averageSpeedKmh() < SLOW_SPEED_KMH) {
			/* Slow movement: add a single candidate once far enough from the anchor */
			PredictUtils.logMessage(String.format("LOG:DISTANCE %f ", anchorLocation.distanceTo(location)));
			// Example: a fix 120 m from the anchor becomes a candidate and the new anchor; another
			// candidate needs 100 m more and a rise above 5 km/h in between.
			if (!candidateSeeded && anchorLocation.distanceTo(location) > MIN_SINGLE_POSITION_START_DISTANCE_M) {
				anchorLocation = location;

				if (confirmedLocations.size() == 0 && candidateLocations.size() == 0)
					candidateStartMs = System.currentTimeMillis();
				candidateLocations.add(location);
				DataLogger.logHopStop(location, bearingWindow.averageSpeedKmh(), 0.0, false, location.getProvider());
				candidateSeeded = true;
			}

		} else {
			candidateSeeded = false;
			/*
			 * Case A: sharp change against the mean bearing
			 */
			if (angleDiff > BEARING_THRESHOLD_DEG) {

				if (confirmedLocations.size() == 0 && candidateLocations.size() == 0)
					candidateStartMs = System.currentTimeMillis();
				confirmedLocations.add(location);
				DataLogger.logHopStop(location, angleDiff, meanBearing, true, location.getProvider());
				bearingWindow.replaceWith(new LocationSample(location,currentBearing));
				turnWindow.clear();
			} else {

				/*
				 * Case B: accumulated signed turn over recent samples
				 */
				if ((currentBearing - meanBearing + 360) % 360 < 180)
					turnWindow.add(new LocationSample(location,angleDiff));
				else
					turnWindow.add(new LocationSample(location,-angleDiff));
				// Example: +35, +30 and +30 total 95 > 90, so a gradual turn also confirms the
				// fix; opposing turns cancel.
				if (Math.abs(turnWindow.totalTurn()) > TURN_THRESHOLD_DEG) {
					if (confirmedLocations.size() == 0 && candidateLocations.size() == 0)
						candidateStartMs = System.currentTimeMillis();
					confirmedLocations.add(location);
					DataLogger.logHopStop(location, -angleDiff, meanBearing, true, location.getProvider());
					bearingWindow.replaceWith(new LocationSample(location,currentBearing));
					turnWindow.clear();
				}
			}
		}
		// Appended on every path, so after a restart the window holds the turning fix twice, with
		// its bearing and then with the angle difference.
		bearingWindow.add(new LocationSample(location,angleDiff));
	}
	
	private void pruneOldLocations(Location location, List<Location> confirmedList, List<Location> candidateList) {		
		ArrayList<Location> locationsToRemove = new ArrayList<Location>(10);
		if (confirmedList.size() > 0) {
			for (Location stored : confirmedList) {
				/*
				 * Drop locations older than the gap tolerance.
				 */
				if (millisUntil(stored.getTime()) < -SINGLETON_GAP_TOLERANCE_MS_MAX) locationsToRemove.add(stored);
				/*
				 * Drop locations too far from the current one.
				 */
				if (stored.distanceTo(location) > MAX_CLUSTER_DISTANCE_M_MAX) locationsToRemove.add(stored);
			}
			// A location both stale and far is queued twice; removeAll handles the repeat.
			confirmedList.removeAll(locationsToRemove);
			locationsToRemove.clear();
		}
	
		// second level of cleanup for candidate locations
		if (candidateList.size() > 0) {
			for (Location stored : candidateList) {
				if (millisUntil(stored.getTime()) < -SINGLETON_GAP_TOLERANCE_MS_MAX)
					locationsToRemove.add(stored);
				if (stored.distanceTo(location) > MAX_CLUSTER2_DISTANCE_M_MAX)
					locationsToRemove.add(stored);
			}
			candidateList.removeAll(locationsToRemove);
			// Removed candidates are also removed from the confirmed list if the same objects
			// appear there.
			confirmedList.removeAll(locationsToRemove);
			locationsToRemove.clear();
		}
	}
	
	/**	 
	 * @return true if the score of the collected locations is above {@link #PREVENT_INVALID_SIGNAL_SCORE}
	 */
	private boolean scoreTrip(Location location, List<Location> confirmedList, List<Location> candidateList) {
		
		pruneOldLocations(location, confirmedList, candidateList);
		
		pointsSummary = "" + confirmedList.size() + " - " + candidateList.size();
		
		double proximityScore = 0.0;
		float speedKmh = toKmh(location.getSpeed());
		
		// log format pointwise components
		String pointwiseComponentScores = "";
		
		int list1Size = confirmedList.size();
		int list2Size = candidateList.size();
		// Scoring runs only when confirmed points outnumber candidates; otherwise the score stays
		// 0 and the pass fails.
		if ((list1Size - list2Size > 0)) {
			
			// Example: 4 confirmed and 1 candidate give 4 + 1.5 = 5.5.
			double locs = list1Size + list2Size * NACTIVITY_CLUSTERING_WEIGHT_LIST2;
			proximityScore += locs;
			double rltSum = 0, absSum = 0, crcSum = 0, crcScore = 0;
			int closeCount = 0;
			
			// Walks consecutive confirmed pairs, so the newest confirmed point appears only as B
			// and never enters the distance terms.
			for (int a = 0, b = 1; b < list1Size; a++, b++) {
				// distance between consecutive confirmed locations
				Location locationA = confirmedList.get(a);
				Location locationB = confirmedList.get(b);
				float tripLength = locationA.distanceTo(locationB);
				// Shorter hops score more: a 200 m hop adds 0.0055 × 800 = 4.4, and a hop over
				// 1,000 m subtracts.
				rltSum += NACTIVITY_CLUSTERING_WEIGHT_RLT * (NACTIVITY_CLUSTERING_DISTANCE_M_MAX-tripLength);
				
				// distance from the current location
				float distance = location.distanceTo(locationA);
				// A point 150 m from the current fix adds (1200 - 150) × 0.006 = 6.3.
				absSum += (NACTIVITY_CLUSTERING_DISTANCE_M_MAX_ABS -distance) * NACTIVITY_CLUSTERING_WEIGHT_ABS;
				
				/*
				 * Points close to the current location
				 */
				if (distance < NACTIVITY_CLUSTERING_DISTANCE_M_MAX_PROC) {
					closeCount++;
					// At 150 m this adds 0.05 × (300 - 150) = 7.5.
					crcSum += NACTIVITY_CLUSTERING_WEIGHT_CRC * ( NACTIVITY_CLUSTERING_DISTANCE_M_MAX_PROC - distance);
				}
			}
			
			// Closeness counts only with at least two close points and is capped at 40.
			if (closeCount < 2)
				crcScore = 0;
			else if (crcSum > NACTIVITY_CLUSTERING_MAX_SCORE_CRC)
				crcScore = NACTIVITY_CLUSTERING_MAX_SCORE_CRC;
			else
				crcScore = crcSum;
			
			proximityScore = proximityScore + rltSum + absSum + crcScore;
			
			double idleWindowSum = 0;
						
			ArrayList<LocationCluster> storedZones = TripTracker.getInstance().getZones();
			
			// check if you match any stored zones
			if (storedZones != null) {
				for (LocationCluster zone: storedZones) {
					
					
					float distance = zone.getCentroid().distanceToLocation(location);
					if(distance < NACTIVITY_CLUSTERING_DISTANCE_M_ZONE) {
						float factor = zone.getRadius();
						float weight=NACTIVITY_CLUSTERING_DISTANCE_M_ZONE-distance;
						// Each stored zone within 400 m adds (400 - distance) × confirmed count ×
						// zone radius.
						idleWindowSum += weight * list1Size * factor;
					}
					
				}
			}
			// allow idle points score only if not in recording mode
			if (!PBRecorder.getInstance().isRecordingEnabled())
					proximityScore += idleWindowSum;
			
			float speedWeight = (NACTIVITY_CLUSTERING_MAX_SPEED - speedKmh);
							
			// Example: 10 km/h with 4 confirmed gives (40 - 10) × 4 × 0.25 = 30. The cap is 40
			// with no floor, so speeds above 40 km/h subtract.
			double speedScore = speedWeight * list1Size * NACTIVITY_CLUSTERING_WEIGHT_SPEED;
			// cap the speed score
			if(speedScore > NACTIVITY_CLUSTERING_MAX_SCORE_SPEED)
				speedScore = NACTIVITY_CLUSTERING_MAX_SCORE_SPEED;
			proximityScore += speedScore;
			
			
				statusMessage = String
						.format("locs:%.1f, rlt:%.1f, abs:%.1f, crc:%.1f, homezones:%.1f, speed:%.1f, points:%.1f",
								locs, rltSum,absSum, crcScore,  idleWindowSum, speedScore, proximityScore);
				
				pointwiseComponentScores = String
						.format("%.1f,%.1f,%.1f,%.1f,%.1f,%.1f,%.1f"
								, locs, rltSum,absSum, crcScore, idleWindowSum, speedScore, proximityScore);
				
							
			
		}
		//log only high score details
        if(proximityScore > 80.0) {
    		DataLogger.logProximity(pointwiseComponentScores, location.getProvider());
        }

		lastScore = proximityScore;
		DataLogger.logProximityNote("SearchingPoints," + lastScore);
		// Only a score strictly above 100 counts as a detection.
		return (proximityScore > PREVENT_INVALID_SIGNAL_SCORE);		
	}

	private double angleDiff(double angle1, double angle2) {
		// Truncates to whole degrees and folds into 0..180: 350 and 10 give 340, then 20.
		int angleDiff = (int) Math.abs(angle1 - angle2) % 360;
		if (angleDiff > 180) {
			angleDiff = 360 - angleDiff;
		}
		return angleDiff;
	}	
	
	public void reset() {
		// Leaves the detection time, last score and anchor as they are; resetTimes clears the
		// first two.
		bearingWindow.clear();
		turnWindow.clear();
		candidateSeeded = false;
		confirmedLocations.clear();
		candidateLocations.clear();
		statusMessage = "Waiting For enough data";
		pointsSummary = "0-0";
		candidateStartMs = 0;
	}
	
	/**
	 * Does a hard refresh of time based values
	 * 1. Discard the detection time
	 * 2. Discard the candidate start time
	 * 3. Discard the score
	 */
	public void resetTimes() {
		detectedAtMs = 0;
		candidateStartMs = 0;
		lastScore = 0;
	}	
	
	public long millisUntil(long otherTime) {
		// Negative for past times: a fix 11 minutes old gives -660,000 ms.
		return otherTime - System.currentTimeMillis();
	}

	public static float toKmh(float speedMetresPerSecond) {
		return speedMetresPerSecond * KMH_PER_METRE_PER_SECOND;
	}
}
