/*
 * Identifies the device model from Build.MODEL, which is read once when the class loads. Each
 * predicate upper-cases it and compares it against fixed names, either exactly or as a substring.
 * Other code uses these checks to choose per-device behavior; for example, WebRtcAudioTrack picks
 * its audio stream and speaker handling through IsUniqueModel, is_F22P and is_9100.
 */
package com.alvidor.nclientcore;

import android.os.Build;

class common {
  /**
   * Each check upper-cases this value, so matching ignores case as long as the names here are
   * written in upper case.
   */
  private static String CurrModel = Build.MODEL;

  /**
   * Gives exactly the same answer as is_9100.
   */
  public static boolean IsUniqueModel(){
    return is_9100();
  }
  /**
   * True for the is_9100 group, for the exact model DSJ, and for both names accepted by
   * is_HisenseZ1.
   */
  public static boolean is_camera_reverse(){
    if(is_9100())return true;
    if(common.CurrModel.toUpperCase().equals("DSJ")) return  true;
    if(common.is_HisenseZ1()){
      return true;
    }
    return false;
  }
  public static boolean is_1006a(){
    if(common.CurrModel.toUpperCase().equals("MF198")
            || common.CurrModel.toUpperCase().equals("UNISTRONG HD508"))
      return true;
    return false;
  }
  public static boolean is_P1HD(){
    if(common.CurrModel.toUpperCase().equals("P1-HD")){
      return true;
    }
    return false;
  }
  public static boolean is_M181(){
    if(common.CurrModel.toUpperCase().equals("M181")){
      return true;
    }
    return false;
  }
  public static boolean is_HisenseZ1(){
       if(common.CurrModel.toUpperCase().equals("HISENSE Z1")
               ||  common.CurrModel.toUpperCase().equals("PTMZ01")){
                return true;
       }
    return false;
  }
  public static boolean is_T120B(){
    if(common.CurrModel.toUpperCase().equals("T120B")){
      return true;
    }
    return false;
  }
  public static boolean is_9200(){
    if(common.CurrModel.toUpperCase().equals("PTM9200")){
      return true;
    }
    return false;
  }
  public static boolean is_9100q(){
    if(common.CurrModel.toUpperCase().equals("PTM9100Q")){
      return true;
    }
    return false;
  }
  public static boolean is_3500B(){
      if(common.CurrModel.toUpperCase().equals("PTM3500B")){
          return true;
      }
      return false;
  }
  /**
   * Uses substring matching, so PTM9100Q is ruled out first because it contains PTM91. Example:
   * "ptm9100q" becomes "PTM9100Q", is_9100q is true, and the result is false; "PTM9120" contains
   * "PTM91" and gives true.
   */
  public static boolean is_9100(){
    if(is_9100q())
      return false;
        if(common.CurrModel.toUpperCase().indexOf("PTM91".toUpperCase())>-1){
      return true;
    }
    if(common.CurrModel.toUpperCase().indexOf("XW1".toUpperCase())>-1)
      return true;
    if(common.CurrModel.toUpperCase().indexOf("PTM8000".toUpperCase())>-1){
      return true;
    }
    if(common.CurrModel.toUpperCase().indexOf("E8000".toUpperCase())>-1){
      return true;
    }
    if(common.CurrModel.toUpperCase().indexOf("E8000".toUpperCase())>-1){
        return true;
    }
    return false;
  }
  public static boolean is_G115(){
    if(common.CurrModel.toUpperCase().equals("G115"))return true;
    return false;
  }
  public static boolean is_DSMH2330() {
    if(common.CurrModel.toUpperCase().equals("DS-MH2330"))return true;
    return false;
  }
  public static boolean is_len6753(){
      // Substring match, so any model name that contains LEN6753 passes.
      if(common.CurrModel.toUpperCase().indexOf("LEN6753")>-1)
        return true;
      return false;
  }
  public static boolean is_MOSDC100(){
      if(common.CurrModel.toUpperCase().equals("MOS-DC-100")){
          return true;
      }
      return false;
  }
  public static boolean is_F22P(){
      if(common.CurrModel.toUpperCase().equals("F22+")){
          return true;
      }
      return false;
  }
  public static boolean is_T6A(){
      if(common.CurrModel.toUpperCase().equals("T6A")){
          return true;
      }
      return false;
  }
  /**
   * Returns the constant 1 on every device.
   */
  public static int Isxx(){
    return 1;
  }

}
