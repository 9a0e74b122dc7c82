/*
 * Lists running Android application processes by running "toolbox ps -p -P -x -c" and parsing each
 * output line into a Process. Lines are split on whitespace into fixed columns. Only processes
 * whose user name matches the app pattern and that are in state "R" are kept, leaving out children
 * of this process and the toolbox process itself. Process is Parcelable, and its parcel write and
 * read must use the same field order. The list is null if the command cannot be run or read; lines
 * that fail to parse are logged and skipped.
 */
package com.obvovik.helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ProcessHelper {
  public static class Process implements Parcelable {
    public final String userName;
    public final int    uid;
    public final int    pid;
    public final int    parentPid;
    public final long   virtualSize;
    public final long   residentSize;
    public final int    priority;
    public final int    niceValue;
    public final int    threadCount;
    public final int    policy;
    public final int    flags;
    public final String wchan;
    public final String pcValue;
    public final String signals;
    public final String state;
    public final String processName;
    public final long   userTime;
    public final long   systemTime;

    /**
     * The columns are user, pid, parent pid, virtual size, resident size, priority, nice, threads,
     * policy and flags, followed by state fields and the CPU times. Any missing or non-numeric
     * field throws, which the caller catches per line.
     */
    private Process(String data) {
      String[] values = data.split("\\s+");

      userName = values[0];
      // The uid is looked up from the user name rather than parsed from the line.
      uid = android.os.Process.getUidForName(userName);

      pid = Integer.parseInt(values[1]);
      parentPid = Integer.parseInt(values[2]);
      // KB is converted to bytes in long, so sizes past 2 GB keep their value, e.g. 2048 becomes
      // 2,097,152.
      virtualSize = Integer.parseInt(values[3]) * 1024L;
      residentSize = Integer.parseInt(values[4]) * 1024L;
      priority = Integer.parseInt(values[5]);
      niceValue = Integer.parseInt(values[6]);
      threadCount = Integer.parseInt(values[7]);
      policy = Integer.parseInt(values[8]);
      flags = Integer.parseInt(values[9]);

      // Depending on ps output state parameters might be
      // in different offsets
      if (values.length == 16) {
        wchan = "";
        pcValue = values[10];
        signals = values[11];
        state = values[12];
        processName = values[13];

        // A token such as "(u:5," splits on ":" to "5,", drops the comma and gives 5000; the
        // system time token "s:7)" likewise gives 7000.
        userTime = Integer.parseInt(values[14].split(":")[1].replace(",", "")) * 1000;

        systemTime = Integer.parseInt(values[15].split(":")[1].replace(")", "")) * 1000;
      } else {

        wchan = values[10];
        pcValue = values[11];
        signals = values[12];
        state = values[13];
        processName = values[14];

        userTime = Integer.parseInt(values[15].split(":")[1].replace(",", "")) * 1000;

        systemTime = Integer.parseInt(values[16].split(":")[1].replace(")", "")) * 1000;
      }
    }

    /**
     * Throws NameNotFoundException for processes that getPackageName does not treat as apps.
     */
    public ApplicationInfo getApplicationInfo(Context context, int flags)
        throws PackageManager.NameNotFoundException {
      String packageName = getPackageName();
      if (packageName == null) {
        throw new PackageManager.NameNotFoundException(processName
            + " is not an application process");
      }

      return context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public String getPackageName() {
      // Non-app users give null. Otherwise, a process name like "pkg.name:remote" gives
      // "pkg.name", and "pkg.name" is returned as is.
      if (!userName.matches(appUserNamePattern))
        return null;
      if (processName.contains(":"))
        return processName.split(":")[0];
      return processName;
    }

    @Override public int describeContents() {
      return 0;
    }

    /**
     * The field order here must match the Process(Parcel) constructor exactly, or values would be
     * read into the wrong fields.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(userName);
      dest.writeInt(uid);
      dest.writeInt(pid);
      dest.writeInt(parentPid);
      dest.writeLong(virtualSize);
      dest.writeLong(residentSize);
      dest.writeInt(priority);
      dest.writeInt(niceValue);
      dest.writeInt(threadCount);
      dest.writeInt(policy);
      dest.writeInt(this.flags);
      dest.writeString(wchan);
      dest.writeString(pcValue);
      dest.writeString(signals);
      dest.writeString(state);
      dest.writeString(processName);
      dest.writeLong(userTime);
      dest.writeLong(systemTime);
    }

    private Process(Parcel parcel) {
      userName = parcel.readString();
      uid = parcel.readInt();
      pid = parcel.readInt();
      parentPid = parcel.readInt();
      virtualSize = parcel.readLong();
      residentSize = parcel.readLong();
      priority = parcel.readInt();
      niceValue = parcel.readInt();
      threadCount = parcel.readInt();
      policy = parcel.readInt();
      flags = parcel.readInt();
      wchan = parcel.readString();
      pcValue = parcel.readString();
      signals = parcel.readString();
      state = parcel.readString();
      processName = parcel.readString();
      userTime = parcel.readLong();
      systemTime = parcel.readLong();
    }

    /**
     * Android finds this static CREATOR field by name when it rebuilds Process objects from a
     * parcel.
     */
    public static final Parcelable.Creator<Process> CREATOR = new Parcelable.Creator<Process>() {
      @Override public Process createFromParcel(Parcel in) {
        return new Process(in);
      }

      @Override public Process[] newArray(int size) {
        return new Process[size];
      }
    };
  }

  /**
   * Matches user names such as "u0_a52" on API 17 and later, and "app_52" on older releases.
   */
  private static final String appUserNamePattern = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                                                     ? "u\\d+_a\\d+"
                                                     : "app_\\d+";

  public static List<Process> getRunningProcesses() {
    List<Process> processes = new ArrayList<Process>();

    java.lang.Process process;
    InputStreamReader inputStream;
    BufferedReader bufferedReader;

    StringBuffer stringBuffer;
    int charCount;
    // The output is read in chunks of up to 15000 characters and appended until the end of the
    // stream.
    char[] buffer = new char[15000];

    // Split each line to array
    String[] lines;
    int pid = android.os.Process.myPid();

    try {
      process = Runtime.getRuntime().exec("toolbox ps -p -P -x -c");
      inputStream = new InputStreamReader(process.getInputStream());
      bufferedReader = new BufferedReader(inputStream);
      stringBuffer = new StringBuffer();

      while ((charCount = bufferedReader.read(buffer)) > 0)
        stringBuffer.append(buffer, 0, charCount);

      bufferedReader.close();
      // All output is read before waiting, so the child cannot stall on a full output pipe.
      process.waitFor();
    }
    catch (Exception e) {
      // Any failure to start, read or wait returns null rather than an empty list, so callers must
      // check for null.
      return null;
    }

    // The ps header line is split here too; its non-numeric pid column makes parsing throw, so it
    // is skipped by the catch below.
    lines = stringBuffer.toString().split("\n"); // Split each line

    for (int i = 0; i < lines.length; i++) {

      try {
        // Create process
        Process item = new Process(lines[i]);

        // Check that process user name matches
        // for android applications
        if (!item.userName.matches(appUserNamePattern)) {
          continue;
        }

        // Check that process parent is not ourselves
        if (item.parentPid == pid) {
          // This drops processes this app started, including the ps command itself.
          continue;
        }

        // Check that process name is not toolbox tool "ps"
        if (item.processName.equals("toolbox")) {
          continue;
        }

        // Check that process state "R" is Running
        if (item.state.compareTo("R") != 0) {
          continue;
        }

        // Add Process to final process list
        processes.add(item);
      }
      catch (Exception e) {
        Log.d("ProcessHelper", "Failed parsing line " + lines[i]);
      }
    }

    return processes;
  }
}
