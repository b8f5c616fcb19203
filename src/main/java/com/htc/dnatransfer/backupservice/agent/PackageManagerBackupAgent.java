/*
 * Writes package-manager metadata as backup entities: first an "@meta@" entity with the SDK level
 * and incremental build string, then one entity per package given at construction, keyed by its
 * package name and holding its version code and signing certificates. One DataOutputStream over
 * one ByteArrayOutputStream serializes every entity, and the buffer is reset between packages.
 * Packages that are not installed are skipped.
 */
package com.htc.dnatransfer.backupservice.agent;

import android.app.backup.BackupDataOutput;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.htc.dnatransfer.backupservice.HtcBackupAgent;
import com.htc.dnatransfer.legacy.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

public class PackageManagerBackupAgent extends HtcBackupAgent {

    private static final String TAG = PackageManagerBackupAgent.class.getSimpleName();
    /**
     * Copied from the constructor's set, so the packages are written in the set's iteration order.
     */
    private ArrayList<String> mAvailableAgents;

    @Override
    public String getAgentPackageName() {
        return "@pm@";
    }

    public PackageManagerBackupAgent(Set<String> data) {
        mAvailableAgents = new ArrayList<String>(data);
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
            throws IOException {
        writePackageManagerMetaData(data);
    }

    private void writePackageManagerMetaData(BackupDataOutput data) {
        ByteArrayOutputStream outputBuffer = null;
        DataOutputStream outputBufferStream = null;
        try {
            LogUtil.d(TAG, "writePackageManagerMetaData");
            outputBuffer = new ByteArrayOutputStream();
            outputBufferStream = new DataOutputStream(outputBuffer);
            outputBufferStream.writeInt(Build.VERSION.SDK_INT);
            outputBufferStream.writeUTF(Build.VERSION.INCREMENTAL);
            // The meta entity is a 4-byte big-endian int followed by writeUTF's 2-byte length and
            // modified UTF-8 bytes.
            writeEntity(data, "@meta@", outputBuffer.toByteArray());

            PackageManager pm = getPackageManager();
            for (String packageName : mAvailableAgents) {
                PackageInfo pkg;
                try {
                    // GET_SIGNATURES is required so that pkg.signatures is filled in for
                    // writeSignatureArray.
                    pkg = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
                // Reset keeps each entity to one package's bytes. The earlier toByteArray calls
                // already copied the previous contents.
                outputBuffer.reset();
                outputBufferStream.writeInt(pkg.versionCode);
                writeSignatureArray(outputBufferStream, pkg.signatures);
                writeEntity(data, pkg.packageName, outputBuffer.toByteArray());
            }
        } catch (FileNotFoundException e) {
            LogUtil.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            LogUtil.e(TAG, e.getMessage(), e);
        }finally{
            if(outputBuffer != null){
                try {
                    outputBuffer.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, e.getMessage(), e);
                }
            }
            if(outputBufferStream != null){
                try {
                    outputBufferStream.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    private static void writeEntity(BackupDataOutput data, String key, byte[] bytes) throws IOException {
        data.writeEntityHeader(key, bytes.length);
        data.writeEntityData(bytes, bytes.length);
    }

    /**
     * The layout is the count, then a length and the raw bytes for each certificate. One 800-byte
     * certificate gives 4 + 4 + 800 = 808 bytes, plus the 4-byte version code before it.
     */
    private static void writeSignatureArray(DataOutputStream out, Signature[] sigs) throws IOException {
        out.writeInt(sigs.length);
        for (Signature s : sigs) {
            byte[] flat = s.toByteArray();
            out.writeInt(flat.length);
            out.write(flat);
        }
    }
}
