/*
 * Lists the stages and outcomes of a sync run, each with a string resource for its label and a
 * numeric code. Codes in the 100s are in-progress stages, 200, 201 and 210 mark completion, 300 a
 * manual start, and the 500s failures or cancellation. isAnyOf lets callers test one status
 * against several at once.
 */
package org.velnerix.book;

import org.velnerix.R;

import cyrenor.android.utils.CyrenorUtils;

public enum SyncStatus {
    WAIT_START(
            R.string.acr,
            100
    ),
    WAIT_NETWORK(
            R.string.acq,
            101
    ),
    WAIT_WIFI(
            R.string.acs,
            102
    ),
    CONNECT_BEGIN(
            R.string.acg,
            103
    ),
    PREPARE_DATA(
            R.string.ack,
            104
    ),
    PROCESS_PROGRESS(
            R.string.acl,
            105
    ),
    UPLOAD_PROGRESS(
            R.string.acp,
            106
    ),
    UPLOAD_BACKUPS(
            R.string.acn,
            107
    ),
    UPLOAD_BOOKS(
            R.string.aco,
            108
    ),
    DOWNLOAD_PROGRESS(
            R.string.acj,
            109
    ),
    DOWNLOAD_BACKUPS(
            R.string.ach,
            110
    ),
    DOWNLOAD_BOOKS(
            R.string.aci,
            111
    ),
    UPDATE_DATA(
            R.string.acm,
            112
    ),
    CANCEL_TASK(
            R.string.acf,
            113
    ),
    CHECK_SCAN_FILES(
            R.string.abr,
            114
    ),
    CHECK_METADATA(
            R.string.abq,
            115
    ),
    CHECK_DUPLICATES(
            R.string.abp,
            116
    ),
    TASK_DONE(
            R.string.acc,
            200
    ), // task completed
    PROGRESS_DONE(
            R.string.ac9,
            201
    ),
    FINISHED_ALL(
            R.string.ac7,
            210
    ), // full process completed
    START_MANUAL(
            R.string.abz,
            300
    ),

    // negative statuses

    UNKNOWN_FAIL(
            R.string.mo,
            500
    ),
    CONNECT_FAIL(
            R.string.ac6,
            501
    ),
    STORAGE_FAIL(
            R.string.aca,
            502
    ),
    SAVEDATA_FAIL(
            R.string.ac_,
            503
    ),
    TASK_CANCELED(
            R.string.acb,
            504
    ),
    NETWORK_FAIL(
            R.string.ac8,
            505
    ),;

    public final int labelRes;
    public final int code;

    SyncStatus(int labelRes, int code) {
        this.labelRes = labelRes;
        this.code = code;
    }

    /**
     * Resolves the label text on each call rather than keeping it.
     */
    public String getMessage() {
        return CyrenorUtils.getString(labelRes);
    }

    /**
     * Compares by identity, which is exact for enum constants; with no arguments it returns false.
     */
    public boolean isAnyOf(SyncStatus... so) {
        for (SyncStatus o : so) {
            if (o == this) {
                return true;
            }
        }

        return false;
    }
}
