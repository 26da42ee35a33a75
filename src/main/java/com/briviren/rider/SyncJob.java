/*
 * Runs rider.sync on rider.io; returning true keeps the job open until jobFinished, which asks for
 * a retry only if the sync fails while the rider is still signed in.
 */
package com.briviren.rider;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Runs a sync in the background and asks to be rescheduled while it fails for a signed-in rider. */
public class SyncJob extends JobService {
  @Override public boolean onStartJob(JobParameters job) {
    Rider rider = Rider.get(this);
    rider.io.execute(() -> jobFinished(job, !rider.sync() && rider.signed()));
    return true;
  }

  @Override public boolean onStopJob(JobParameters job) { return true; }
}
