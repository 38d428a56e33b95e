/*
 * Runs on the handler's thread after station data arrives and redraws the owning map dialog's
 * markers and camera, unless that dialog is gone or no longer showing.
 */
package dialog;

class RefreshRunnable implements Runnable {
    final StationDataTask task;

    RefreshRunnable(StationDataTask task) {
        this.task = task;
    }

    public void run() {
        if (this.task.owner.getDialog() == null || !this.task.owner.getDialog().isShowing()) {
            return;
        }
        this.task.owner.addStationMarkers(this.task.stations);
        this.task.owner.moveCameraToBounds(this.task.stations);
    }
}
