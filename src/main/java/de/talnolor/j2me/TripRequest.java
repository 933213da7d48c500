/*
 * Holds the parameters of one request and turns them into a byte array and back with
 * DataOutputStream and DataInputStream; getHashKey builds a text key from the fields that name a
 * relation. The byte layout is fixed: type, start, target, via, targetName, products, the time in
 * milliseconds, the two flags, textFilter, then the count and entries of possibleDestinations. The
 * train fields and train ids are not part of that layout, so after a round trip they hold their
 * defaults.
 */
package de.talnolor.j2me;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The request the app passes around: type 0 is a connection from start to target, type 1 a
 * departure board of the start station, where the target is only a direction text. The train
 * fields narrow a departure board to one train.
 */
public class TripRequest {
  private StopLocation start;
  private StopLocation target;
  private StopLocation via;
  private String targetName;
  /**
   * Starts empty rather than null, so getHashKey and toBytes have a value until a setter stores
   * null.
   */
  private String products = "";
  private TalnolorTime requestTime;
  private int type;
  private boolean complete = true;
  private boolean callP2w = true;
  private StopLocation[] possibleDestinations;
  private String textFilter;
  private String train;
  private TalnolorTime trainDepartureTime;
  private int startStationTrain;
  private int targetStationTrain;
  private int trainNr = -1;
  private int cycleNr;
  private int poolUic;

  public TripRequest(StopLocation start, StopLocation target, TalnolorTime time) {
    this.start = start;
    this.target = target;
    this.requestTime = time;
    this.type = 0;
  }

  /**
   * Both target and targetName are set; getTargetName prefers the target's name, so targetName is
   * returned only if target is later set to null.
   */
  public TripRequest(StopLocation start, String targetName, TalnolorTime time) {
    this.start = start;
    this.target = new StopLocation(targetName);
    this.targetName = targetName;
    this.target = new StopLocation(targetName);
    this.requestTime = time;
    this.type = 1;
  }

  /**
   * Reads what toBytes wrote.
   */
  public TripRequest(byte[] data) {
    // A failing read ends the constructor quietly: fields read so far keep their values, the rest
    // keep their defaults (type 0, complete and callP2w true, products empty, trainNr -1).
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      // Reads in exactly the order toBytes writes; a change on one side must be made on the other
      // as well.
      type = in.readInt();
      start = readStop(in);
      target = readStop(in);
      via = readStop(in);
      targetName = readString(in);
      products = readString(in);
      // 0 stands for no time, so a request written with a null time comes back with requestTime
      // null.
      long millis = in.readLong();
      if (millis != 0) {
        requestTime = new TalnolorTime();
        requestTime.setMillis(millis);
      }
      complete = in.readBoolean();
      callP2w = in.readBoolean();
      textFilter = readString(in);
      // -1 marks a null array and 0 an empty one, so both come back as they were written.
      int n = in.readInt();
      if (n >= 0) {
        possibleDestinations = new StopLocation[n];
        for (int i = 0; i < n; i++)
          possibleDestinations[i] = readStop(in);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Returns null if any write fails.
   */
  public byte[] toBytes() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(type);
      writeStop(out, start);
      writeStop(out, target);
      writeStop(out, via);
      writeString(out, targetName);
      writeString(out, products);
      // Times are stored as epoch milliseconds from getMillis; a null time is written as 0.
      out.writeLong(requestTime != null ? requestTime.getMillis() : 0);
      out.writeBoolean(complete);
      out.writeBoolean(callP2w);
      writeString(out, textFilter);
      // -1 for a null array lets the reader restore null instead of an empty array.
      out.writeInt(possibleDestinations != null ? possibleDestinations.length : -1);
      if (possibleDestinations != null)
        for (int i = 0; i < possibleDestinations.length; i++)
          writeStop(out, possibleDestinations[i]);
      // Closing flushes the DataOutputStream into the byte buffer before its bytes are copied.
      out.close();
      return bytes.toByteArray();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * A string is a presence flag followed, only when true, by its modified UTF-8 text, so null and
   * "" stay distinct; writeUTF takes at most 65535 encoded bytes per string.
   */
  private static void writeString(DataOutputStream out, String s) throws java.io.IOException {
    out.writeBoolean(s != null);
    if (s != null)
      out.writeUTF(s);
  }

  private static String readString(DataInputStream in) throws java.io.IOException {
    return in.readBoolean() ? in.readUTF() : null;
  }

  /**
   * A stop is its name as a nullable string, then its serialize() text; the name's presence flag
   * also marks a null stop.
   */
  private static void writeStop(DataOutputStream out, StopLocation stop) throws java.io.IOException {
    writeString(out, stop != null ? stop.getName() : null);
    if (stop != null)
      out.writeUTF(stop.serialize());
  }

  /**
   * Reads the serialized text only after a name was present, mirroring writeStop, and gives both
   * parts to parseStop.
   */
  private static StopLocation readStop(DataInputStream in) throws java.io.IOException {
    String name = readString(in);
    return name != null ? StopLocation.parseStop(name, in.readUTF()) : null;
  }

  /**
   * The key a stored relation is matched by: type, stations, via and products.
   */
  public String getHashKey() {
    // Example: type 0 from a start named A to a target named B, no via and empty products gives
    // "0#A#B##". The request time is not in the key, so the same relation at different times has
    // the same key.
    return type + "#" + (start != null ? start.getName() : "") + "#" + getTargetName() + "#"
        + (via != null ? via.getName() : "") + "#" + (products != null ? products : "");
  }

  public StopLocation getStart() {
    return start;
  }

  /**
   * getStartLocation and getStation both return the same start field as getStart.
   */
  public StopLocation getStartLocation() {
    return start;
  }

  public StopLocation getStation() {
    return start;
  }

  public void setStart(StopLocation start) {
    this.start = start;
  }

  public StopLocation getTarget() {
    return target;
  }

  /**
   * getTargetLocation and getDestination both return the same target field as getTarget.
   */
  public StopLocation getTargetLocation() {
    return target;
  }

  public StopLocation getDestination() {
    return target;
  }

  public void setTarget(StopLocation target) {
    this.target = target;
  }

  /**
   * Falls back to targetName only when target is null; both constructors set target.
   */
  public String getTargetName() {
    return target != null ? target.getName() : targetName;
  }

  public StopLocation getVia() {
    return via;
  }

  public void setVia(StopLocation via) {
    this.via = via;
  }

  public String getProducts() {
    return products;
  }

  public void setProducts(String products) {
    this.products = products;
  }

  public TalnolorTime getRequestTime() {
    return requestTime;
  }

  public void setRequestTime(TalnolorTime requestTime) {
    this.requestTime = requestTime;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public boolean isComplete() {
    return complete;
  }

  public void setComplete(boolean complete) {
    this.complete = complete;
  }

  public boolean isCallP2w() {
    return callP2w;
  }

  public void setCallP2w(boolean callP2w) {
    this.callP2w = callP2w;
  }

  public StopLocation[] getPossibleDestinations() {
    return possibleDestinations;
  }

  public void setPossibleDestinations(StopLocation[] possibleDestinations) {
    this.possibleDestinations = possibleDestinations;
  }

  public String getTextFilter() {
    return textFilter;
  }

  public void setTextFilter(String textFilter) {
    this.textFilter = textFilter;
  }

  /**
   * Narrows a departure board to one train: its name, its departure at the start station and the
   * ids of the stations it runs between.
   */
  public void setTrainInfo(String train, TalnolorTime departure, int startStation, int targetStation) {
    this.train = train;
    this.trainDepartureTime = departure;
    this.startStationTrain = startStation;
    this.targetStationTrain = targetStation;
  }

  public String getTrain() {
    return train;
  }

  public TalnolorTime getTrainDepartureTime() {
    return trainDepartureTime;
  }

  public int getStartStationTrain() {
    return startStationTrain;
  }

  public int getTargetStationTrain() {
    return targetStationTrain;
  }

  /**
   * The ids the train lookup answers; -1 as train number means the train is not known yet.
   */
  public void setTrainIds(int trainNr, int cycleNr, int poolUic) {
    this.trainNr = trainNr;
    this.cycleNr = cycleNr;
    this.poolUic = poolUic;
  }

  public int getTrainNr() {
    return trainNr;
  }

  public int getCycleNr() {
    return cycleNr;
  }

  public int getPoolUic() {
    return poolUic;
  }
}
