/*
 * Drives a device reached through an NFC tag's SRAM by exchanging framed command blocks from
 * background AsyncTasks. Each task polls a session register until bit 0x40 is set, writes a
 * 32-byte or longer block, waits, reads the reply block, and reports to the caller's Handler with
 * what codes 1 and 10 to 14. Every exchange starts with a command 0x01 frame whose reply carries
 * an 8-byte lock ID and, at bytes 12 to 15, a 4-byte lock random value. Unlock, lock and key
 * update then send a TEA-enciphered code built from a per-lock key and both random values. Each
 * Begin method stores a new task in a public field; the matching End method raises its exit flag,
 * waits, cancels it and clears the field.
 */
package com.syrorel.smartlock.nfc;

import android.app.Activity;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.security.SecureRandom;
import java.util.Random;

public class Ntag_I2C_Demo {
	private Activity main;
    /**
     * Stored even when null; isReady tests it before any task touches the reader.
     */
    public Tag tag;
	
    /**
     * Stays null if I2C_Enabled_Commands.get throws, because the constructor swallows every
     * exception.
     */
    public I2C_Enabled_Commands reader;

	 //锁ID读取
	public ReadLIDTask ReadIdTask;
	 //锁ID读取
	public ReadLIDTaskEX ReadIdTaskEx;
  //锁ID写入
	public WriteLIDTask WriteIdTask;
  //开锁解锁
	public UnLockTask unLockTask;
  //关锁
	public LockTask lockTask;
  //密钥更新外部输入
	public UpdateKeyTask updatekeyTask;	
	
	/**
	 * Eight-byte key, as 16 hex digits, used instead of the zone-derived key whenever lock ID byte
	 * 2 is zero; WriteLIDTask also sends it enciphered as the initial key.
	 */
	private String PublicKeyStr = "0810151308107781"; //8 bytes 的初始锁标签密钥
	
	//构造函数
	public Ntag_I2C_Demo(Tag tag, Activity main) {		
			
		// A failure anywhere here leaves reader null, so isReady returns false and every task ends
		// at once with null or "false".
		try {
			
			this.main=main;
			this.tag=tag;
			
			// set the NFC tech timeout on the tag
			if (tag != null) {
				// The timeout is read, set to 1, read again and restored, so the connection ends
				// with the timeout it started with.
				NfcA nfca = NfcA.get(tag);
				if (nfca != null) {
					int oldtimeout = nfca.getTimeout();
					nfca.setTimeout(1);						
					nfca.getTimeout();
					nfca.setTimeout(oldtimeout);					
				}
			}
			
			// Try to connect to the tag
			reader = I2C_Enabled_Commands.get(tag);
			
		} catch (Exception e) {
			
																	
		}
	}
	
	//开锁密钥产生(输入锁ID、锁密钥、开锁密码)
	public int[] GetLockPasswd(String thisLid,String thisZoneKey,int OPWD)//输入锁ID、锁密钥、开锁密码
	{
		
		// Derives a six-entry code without talking to the tag: the key choice matches the unlock
		// task, but the plaintext is lock ID bytes and the given password instead of random
		// values.
		int tmp=0;
		int keysrc[] =new int[6];
		byte cx[] = new byte[16]; 
		byte cz[] = new byte[32]; 
		byte byLid[] = hexStr2Bytes(thisLid);
		byte bykey[] =null;
		// byLid needs at least 8 bytes (16 hex digits), since byte 2 and bytes 4 to 7 are read.
		if(byLid[2]==0)//如果锁ID第3字节是00,这时候锁密钥为固定值
		{
			bykey=hexStr2Bytes(PublicKeyStr);
		}else
		{
			bykey=newKeyofLid(thisZoneKey,byLid);
		}
				
	    // Builds the 16-byte TEA key from the 8 key bytes followed by their complements; 0xff - b
	    // cast to byte equals ~b, so 0x10 gives 0xEF and 0xFF gives 0x00.
	    for(int i = 0; i < 8; ++i) 
	    {
	    	cx[ i ] = bykey[i];
            cx[ i + 8 ] = (byte) (0xff - cx[i]); 
	    }
       // Reuses bykey as the 8-byte plaintext: lock ID bytes 4 to 7, then the low byte of OPWD
       // four times, so OPWD 300 (0x12C) is stored as 0x2C.
       for(int i=0;i<4;i++)
       {
        	 bykey[i]= byLid[i+4];
        	 bykey[i+4]= (byte)OPWD;
       }
       //密钥产生
       cz=encrypt(bykey, cx, 32); 
       
	   keysrc[0]=OPWD;
	   //将加密结果前5字节提取出来，并把数据收缩于1~9中
       for(int i=1;i<6;i++)
       {
    	   // Each of the first five ciphertext bytes, read unsigned, maps into 1 to 9: 0x00 gives
    	   // 1, and 0xFF gives 255 % 9 = 3, plus 1, so 4.
    	   tmp=(int)(cz[i-1]&0xFF);
    	   keysrc[i]=(tmp%9)+1;
       }
       // Entry 0 is OPWD unchanged, not reduced to one byte like the plaintext copy.
       return keysrc;
	}
	
	//开始读锁ID
	public void ReadIdBegin(Handler thisHandler)
	{
		// Replaces the field without stopping an earlier task; call ReadIdEnd first if one may
		// still be polling.
		ReadIdTask = new ReadLIDTask(thisHandler);
		ReadIdTask.execute();
	}
	//结束读锁ID
	public void ReadIdEnd()
	{
    if (ReadIdTask == null) return;      

		// exit is read only inside the register poll loop; once a task is past that loop, the flag
		// no longer stops it.
		ReadIdTask.exit=true;		
		try {
			// Blocks the calling thread 200 ms so a task still polling can see the flag and finish
			// by itself.
			Thread.sleep(200);
		} catch (InterruptedException e) {						
			e.printStackTrace();
		}
		// cancel(true) may interrupt the background thread, and a cancelled AsyncTask runs
		// onCancelled instead of onPostExecute, so the Handler gets no what=10 message.
		if (ReadIdTask != null && ReadIdTask.getStatus() != AsyncTask.Status.FINISHED) 
			ReadIdTask.cancel(true);
		 // An AsyncTask instance runs only once, so ReadIdBegin must build a new one next time.
		 ReadIdTask=null; 
	}
	
	
	//开始读锁ID
	public void ReadIdEXBegin(Handler thisHandler)
	{
		// Same rule as ReadIdBegin: an earlier extended read task is replaced, not stopped.
		ReadIdTaskEx = new ReadLIDTaskEX(thisHandler);
		ReadIdTaskEx.execute();
	}
	//结束读锁ID
	public void ReadIdEXEnd()
	{
    if (ReadIdTaskEx == null) return;      

		// Same stop sequence as ReadIdEnd for the 17-byte read.
		ReadIdTaskEx.exit=true;		
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {						
			e.printStackTrace();
		}
		if (ReadIdTaskEx != null && ReadIdTaskEx.getStatus() != AsyncTask.Status.FINISHED) 
			ReadIdTaskEx.cancel(true);
		 ReadIdTaskEx=null; 
	}
		
	  //锁ID写入
	public void WriteIdBegin(String thisLid,Handler thisHandler)
	{
		// thisLid must hold at least 16 hex digits; the task converts it only after the handshake
		// succeeds.
		WriteIdTask = new WriteLIDTask(thisLid,thisHandler);
		WriteIdTask.execute();
	}
	//结束写入
	protected void WriteIdEnd()
	{
     if (WriteIdTask == null) return;      
			// A cancelled write task posts no what=11 result.
			WriteIdTask.exit=true;		
		try {
			
			Thread.sleep(200);			
		} catch (InterruptedException e) {						
			e.printStackTrace();
		}
		
		if (WriteIdTask != null && WriteIdTask.getStatus() != AsyncTask.Status.FINISHED) 
			WriteIdTask.cancel(true);
		 WriteIdTask=null;
	}
	
	 //开锁
	public void UnLockBegin(String thisZoneKey,Handler thisHandler)
	{
		// thisZoneKey is only used when the lock ID read during the handshake has a nonzero byte
		// 2.
		unLockTask = new UnLockTask(thisZoneKey,thisHandler);
		unLockTask.execute();
	}
	//结束开锁
	public void UnLockEnd()
	{
     if (unLockTask == null) return;      
     unLockTask.exit=true;		
		try {
			
			Thread.sleep(200);			
		} catch (InterruptedException e) {						
			e.printStackTrace();
		}
		
		// Cancelling suppresses both the what=10 lock ID message and the what=12 result.
		if (unLockTask != null && unLockTask.getStatus() != AsyncTask.Status.FINISHED) 
			unLockTask.cancel(true);
		 unLockTask=null;
	}
	
	  //关锁
	public void LockBegin(String thisZoneKey,Handler thisHandler)
	{
		// Same key rule as UnLockBegin.
		lockTask = new LockTask(thisZoneKey,thisHandler);
		lockTask.execute();
	}
	//结束关锁
	public void LockEnd()
	{
     if (lockTask == null) return;      
     lockTask.exit=true;		
		try {
			
			Thread.sleep(200);			
		} catch (InterruptedException e) {						
			e.printStackTrace();
		}
		
		// Cancelling suppresses both the what=10 and what=13 messages.
		if (lockTask != null && lockTask.getStatus() != AsyncTask.Status.FINISHED) 
			lockTask.cancel(true);
		 lockTask=null;
	}
		
		
	//密钥更新
	public void UpdateKeyBegin(String thisZoneId,String thisZoneKey,Handler thisHandler)
	{
		// thisZoneId needs at least 4 hex digits and thisZoneKey at least 16.
		updatekeyTask = new UpdateKeyTask(thisZoneId,thisZoneKey,thisHandler);
		updatekeyTask.execute();
	}
	//结束密钥更新
	public void UpdateKeyEnd()
	{
     if (updatekeyTask == null) return;      
     updatekeyTask.exit=true;		
		try {
			
			Thread.sleep(200);			
		} catch (InterruptedException e) {						
			e.printStackTrace();
		}
		
		// Cancelling suppresses both the what=10 and what=14 messages.
		if (updatekeyTask != null && updatekeyTask.getStatus() != AsyncTask.Status.FINISHED) 
			updatekeyTask.cancel(true);
		 updatekeyTask=null;
	}		
	 
	//TEA 加密(数据8字节, 密钥16字节, 轮数)
     public byte[] encrypt(byte[] v, byte[] k,int LengthOfKey) { 
         // v must have a length divisible by 4 and of at least 8, and k at least 16 bytes; only
         // the first two words of v are enciphered, and any later words pass to the output
         // unchanged.
         int[] intV = byteToInt(v, 0); 
         int[] key = byteToInt(k, 0); 
         int i,sum=0,delta=0x9E3779B9; 
         i = 0;
         // LengthOfKey is the round count, 32 at every call here; after 32 rounds sum has reached
         // 0xC6EF3720, the start value decrypt uses.
         int y=intV[0], z=intV[1],n=LengthOfKey;
           while(i< n)
           {
                i = i+1;
        	   sum += delta;
        	   // The >>> shifts are unsigned and every addition wraps modulo 2^32, as Java int
        	   // arithmetic does.
        	   y +=(( z << 4  )+key[0]) ^ (z+sum)^  (( z >>> 5 )+key[1]);
        	   z +=(( y << 4  )+key[2]) ^ (y+sum)^  (( y >>> 5 )+key[3]);
        	   
           }
         intV[0] = y; 
         intV[1] = z; 
         return intToByte(intV, 0);
     }
     //解密
     public byte[] decrypt(byte[] v,int[] intV, int LengthOfKey) {//LengthOfKey
    	 // The key arrives already as four ints, so a caller holding bytes must pack them
    	 // little-endian the way byteToInt does.
    	 int[] m = byteToInt(v, 0); 
         int y=m[0], z=m[1],
        		 n = LengthOfKey,  
             sum;
         // The start sum is delta times rounds, truncated to 32 bits: 0x9E3779B9 * 32 =
         // 0x13C6EF3720 keeps 0xC6EF3720, and * 16 keeps 0xE3779B90; the last branch gets the same
         // result through int overflow.
         if (n == 32) { sum = 0xC6EF3720; }  
         else if (n == 16) {sum = 0xE3779B90; }  
         else {sum =n*0x9E3779B9;}
         
     	 int[] key =intV;
         int delta = 0x9E3779B9;
         for( int i = 0; i <n ;i++) 
         {
        	 // Undoes one encrypt round in reverse order: z first, then y, then sum.
        	 z -= (( y << 4  )+key[2]) ^ (y+sum)^  (( y >>> 5 )+key[3]);
        	 y -= (( z << 4  )+key[0]) ^ (z+sum)^  (( z >>> 5 )+key[1]);
        	 sum -=delta;
         }
       m[0] = y; 
       m[1] = z; 
         return intToByte(m, 0);
     }         
     
     /**
      * Packs each 4 bytes little-endian, so 01 02 03 04 becomes 0x04030201; transform keeps sign
      * bits out of the upper bits, and a length not divisible by 4 makes j + 3 run past the array.
      */
     private int[] byteToInt(byte[] content, int offset) { 
         int[] result = new int[content.length >> 2]; 
         for (int i = 0, j = offset; j < content.length; i++, j += 4) { 
             result[i] = transform(content[j + 3]) << 24 
                     | transform(content[j + 2]) << 16 
                     | transform(content[j + 1]) << 8 
                     | transform(content[j + 0]); 
         } 
         return result; 
     } 
     /**
      * Inverse of byteToInt: 0x04030201 becomes 01 02 03 04, four bytes per int.
      */
     private byte[] intToByte(int[] content, int offset) { 
         byte[] result = new byte[content.length << 2]; 
         for (int i = 0, j = offset; j < result.length; i++, j += 4) { 
             result[j + 0] = (byte) (content[i] & 0xff); 
             result[j + 1] = (byte) ((content[i] >> 8) & 0xff); 
             result[j + 2] = (byte) ((content[i] >> 16) & 0xff); 
             result[j + 3] = (byte) ((content[i] >> 24) & 0xff); 
         } 
         return result; 
     }
     
	 //产生锁密钥(用锁ID后4字节替换固定密钥的部分字节后，加密区域密钥)
     private byte[] newKeyofLid(String thisZoneKey,byte[] byLid)
     {
    	// Swaps the usual roles: the zone key bytes are the data, and a constant key is the key,
    	// with its bytes 0 to 3 replaced by lock ID bytes 4 to 7 and bytes 8 to 11 by their
    	// complements.
    	byte cx[] = null; 
 		byte cy[] = null; 
 		cx=hexStr2Bytes(thisZoneKey);
 		cy=hexStr2Bytes("A1B2C3D4E5F613243546587A8B9CADBC");
 		for(int i = 0; i < 4; ++i) 
	    {
 			cy[i]=byLid[i+4];
 			cy[i+8]= (byte) (0xff - byLid[i+4]); 
	    } 
 		// The output has the zone key's byte count; callers read its first 8 bytes, so the zone
 		// key needs at least 16 hex digits.
 		return encrypt(cx,cy, 32); 
 			
     }
     
  /**
    * Check if the reader is connected/connecting
    */
	public boolean isConnected() {
		// Requires reader to be non-null, which isReady checks.
		return reader.isConnected();
	}
	
	/**
	 * Check if the tag and reader are valid
	 */
	public boolean isReady() {
		return (tag != null && reader != null);
	}
		
    /**
     * 十六进制转换字节数组
     */
    public static byte[] hexStr2Bytes(String src)
    {     
         // Expects an even count of hex digits in either case, so "0A1f" gives 0x0A, 0x1F; an odd
         // length throws at charAt(i + 1), and a non-hex character makes Character.digit return
         // -1.
         int len=src.length();
         byte []ret = new byte[len/2]; //分配存储空间

         for (int i = 0; i < len; i += 2)
         {
             ret[i / 2] = (byte) ((Character.digit(src.charAt(i), 16) << 4) + Character.digit(src.charAt(i + 1), 16));
         }
        return ret;
    }
	 
    /**
     * 字节数组转换十六进制
     */
    public static String bytes2HexString(byte[] b)
    {
        String ret = "";
        String hex;
        // Each byte is masked to 0 to 255 and padded to two upper-case digits, so 0x0A gives "0A";
        // an empty array gives "".
        for (int i = 0; i < b.length; i++)
        {
            hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1)
            {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase();
        }
        return ret;
    }
	
	//计算check sum 并返回
	public byte CheckSum(byte[] m_Check)
	{
		if (m_Check == null) return 0x00;
		// Byte addition wraps modulo 256: 0x80 + 0x90 gives 0x10.
		byte k = 0;
		for (int i = 0; i < m_Check.length; i++)
		{
			k += m_Check[i];
		}
		return k;
	}
	
	public byte[] makePacket(byte m_cmd, byte[] m_command) {
		
		// Frame layout is 0x55, payload length, command, payload, checksum, 0xAA, so a frame is 5
		// bytes longer than its payload; command 0x01 with no payload gives 55 00 01 56 AA.
		byte[] packet = new byte[m_command.length + 5];
		packet[0] = (byte) 0x55;
		packet[1] = (byte) m_command.length;
		packet[2] = m_cmd;
		if ((m_command != null) && (m_command.length > 0)){
			for(int i = 0; i < (m_command.length); i++){
				packet[i+3] = m_command[i];
			}
		}
		
	    // The checksum covers the payload plus the three header bytes, the same bytes 0 to len + 2
	    // that checkPacket sums.
	    packet[m_command.length+3] = CheckSum(m_command); 
		packet[m_command.length+3] += packet[0];  
		packet[m_command.length+3] += packet[1];  
		packet[m_command.length+3] += packet[2];  
		
		packet[m_command.length + 3 + 1] = (byte) ((byte) 0xaa&0xff);
		
		return packet;
	}
	
	byte checkPacket(byte[] packet){
		if(packet[0] == 0x55){
			// packet[1] is read signed, so a length byte of 0x80 or more turns negative here.
			int len = packet[1];
			byte[] mcopy = new byte[len+3];
			for(int i = 0; i<len+3; i++){
				mcopy[i] = packet[i];
			}
			// Rejects payloads over 27 bytes; the longest payload built here is 23 bytes, a
			// 28-byte frame.
			if(len > 27)
				return 0;
			
			// Returns 1 only when the recomputed sum matches byte len + 3 and byte len + 4 is
			// 0xAA; every other case returns 0.
			if(CheckSum(mcopy) == packet[len+3]){
				if(packet[len+4] == (byte) 0xaa)
					return 1;
			}
		}
		return 0;
	}
	
	private static int transform(byte b) {
		// Maps a signed byte to 0 to 255, so -1 becomes 255.
		int i = b;
		return i < 0 ? i + 256 : i;
	}
	
  /**
   * Returns the 8-byte lock ID from the command 0x01 reply as 16 hex digits, or null on exit,
   * exception, bad frame or rejected status; onPostExecute posts the result as what=10.
   */
  private class ReadLIDTask extends AsyncTask<Void, String, String> {
   /**
    * Set by ReadIdEnd on the calling thread and read only in the poll loop.
    */
   public Boolean exit=false;
   Handler mHandler;
   public ReadLIDTask(Handler thisHandler)
   {
	   mHandler=thisHandler;
   }
   @Override
   protected String doInBackground(Void... params) {
   	byte[] _data=null;
   	byte[] _block = new byte[32];
   	String m_hex="";
   	if (!isReady()) return null;
   	
   	byte[] read_data = null;
   	
   	byte[] dataread = new byte[8];   	   	   	 	    
   	try 
   	{
		//1、检查NFC是否可读
		while(true)
		{
			//检查I2CSession 寄存器，bit 6 读就绪
			byte res = reader.getSessionRegister(I2C_Enabled_Commands.SR_Offset.NC_REG);
			// Busy-waits without sleeping; the loop ends only on bit 0x40 or the exit flag, and a
			// reader exception ends the task with null.
			if((byte)(res & (byte)0x40) == (byte)0x40)
			{
				break;
			}
			if(exit) break;
		}
		if(exit) return null;
		//2、发读锁ID命令
		byte[] m_cmd = new byte[0];
    	// The 5-byte frame is copied into a zero-filled 32-byte block for the SRAM write.
    	_data = makePacket((byte) 0x01,m_cmd);
    	for(int j=0;j<_data.length;j++)
    		_block[j]=_data[j];
		m_hex=bytes2HexString(_block);
	    // Every task uses this order: wait, write the block, wait, read the reply block.
	    reader.waitforI2Cread();			
	    reader.writeSRAMBlock(_block);
	    reader.waitforI2Cwrite();	    
        read_data = reader.readSRAMBlock();       
        m_hex=bytes2HexString(read_data);
        
        if(checkPacket(read_data) != 1)
		{
			return null;
		}
		// Payload bytes 3 to 10 of the reply are the lock ID.
		for(int i=0;i<8;i++)
		{
			dataread[i] = read_data[i+3];
		}
		m_hex=bytes2HexString(dataread);
   	 }catch(Exception e)
   	 {
   		return null;
   	 }
    try 
    {	
        // Bytes are signed, so (byte)0xC0 is -64 and this test returns null for every status byte
        // except 0x80 through 0xBF.
        if(read_data[2]>=(byte)0xC0)
        {
        	return null;
        }
    }    
    catch (Exception fe) 
    { 
	}  
    // Holds the lock ID hex from the last assignment, not the raw reply.
    return m_hex;
   } 
   
    
    @Override
    protected void onProgressUpdate(String... values) {
        // Forwards the first progress value to the Handler as what=1.
        Message msg = mHandler.obtainMessage();
        msg.what=1;
        msg.obj = values[0];
        mHandler.sendMessage(msg);
    }

    @Override
    protected void onPostExecute(String m_hex) {
		 	 // Runs on the UI thread; a null obj means the read failed.
		 	 Message msg = mHandler.obtainMessage();
		 	 msg.what=10;
		 	 msg.obj = m_hex;
       mHandler.sendMessage(msg);        
    }
    
  }
  
  /**
   * Same exchange as ReadLIDTask, but returns 17 reply bytes, 3 to 19, as 34 hex digits.
   */
  private class ReadLIDTaskEX extends AsyncTask<Void, String, String> {
	   public Boolean exit=false;
	   Handler mHandler;
	   public ReadLIDTaskEX(Handler thisHandler)
	   {
		   mHandler=thisHandler;
	   }
	   @Override
	   protected String doInBackground(Void... params) {
	   	byte[] _data=null;
	   	byte[] _block = new byte[32];
	   	String m_hex="";
	   	if (!isReady()) return null;
	   	
	   	byte[] read_data = null;
	   	
	   	// The reply must hold at least 20 bytes; a shorter one throws during the copy and the task
	   	// returns null.
	   	byte[] dataread = new byte[17];   	   	   	 	    
	   	try 
	   	{
			//1、检查NFC是否可读
			while(true)
			{
				//检查I2CSession 寄存器，bit 6 读就绪
				byte res = reader.getSessionRegister(I2C_Enabled_Commands.SR_Offset.NC_REG);
				if((byte)(res & (byte)0x40) == (byte)0x40)
				{
					break;
				}
				if(exit) break;
			}
			if(exit) return null;
			//2、发读锁ID命令
			byte[] m_cmd = new byte[0];
	    	_data = makePacket((byte) 0x01,m_cmd);
	    	for(int j=0;j<_data.length;j++)
	    		_block[j]=_data[j];
		     
			m_hex=bytes2HexString(_block);

		    reader.waitforI2Cread();			
		    reader.writeSRAMBlock(_block);
		    
		    reader.waitforI2Cwrite();	    
	        read_data = reader.readSRAMBlock();    
	        m_hex=bytes2HexString(read_data);

	        if(checkPacket(read_data) != 1)
			{
				return null;
			}
			//抽取锁信息
			for(int i=0;i<17;i++)
			{
				dataread[i] = read_data[i+3];
			}
			m_hex=bytes2HexString(dataread);
	   	 }catch(Exception e)
	   	 {
	   		return null;
	   	 }
	    try 
	    {	
	        if(read_data[2]>=(byte)0xC0)
	        {
	        	return null;
	        }
	    }    
	    catch (Exception fe) 
	    { 
		}  
	    return m_hex;
	   } 
	   
	    
	    @Override
	    protected void onProgressUpdate(String[] values) {
	        Message msg = mHandler.obtainMessage();
	        msg.what=1;
	        msg.obj = values[0];
	        mHandler.sendMessage(msg);
	    }

	    @Override
	    protected void onPostExecute(String m_hex) {
			 	 Message msg = mHandler.obtainMessage();
			 	 msg.what=10;
			 	 msg.obj = m_hex;
	       mHandler.sendMessage(msg);        
	    }
	    
	  }
  

  /**
   * Runs the challenge-response unlock: reads lock ID and lock random value, adds a phone random
   * value, sends command 0x02 with the enciphered code, and returns "true" or "false" as text
   * rather than null.
   */
  private class UnLockTask extends AsyncTask<Void, String, String> {
		/**
		 * Stays empty unless the handshake reply passed checkPacket, yet is still posted as
		 * what=10.
		 */
		String lidstr = "";
		String thisZoneKey="";
	    public Boolean exit=false;
		Handler mHandler;  
		public UnLockTask(String thisZoneKey,Handler thisHandler)
	       {
		       this.thisZoneKey=thisZoneKey;
		    mHandler=thisHandler;
	       }
	      @Override
	       protected String doInBackground(Void... params) {
      	byte[] _data=null;
      	byte[] _block = new byte[32];
    	byte cx[] = new byte[16]; 
    	byte lid[] = new byte[8]; 
    	byte rankrand[] = new byte[4]; 
    	byte hostrand[] = new byte[4]; 
          String encriptedMessage="";
      	   	   	 
	    if (!isReady()) return "false";

	   	try 
	    {
			while(true)
			{
				//Check I2CSession register bit 6 if ready to Read
				byte res = reader.getSessionRegister(I2C_Enabled_Commands.SR_Offset.NC_REG);
				if((byte)(res & (byte)0x40) == (byte)0x40)
				{
					break;
				}			
				if(exit) break;
			}
			if(exit) return "false";
			boolean isok=false;
			//I2C Handshaking。获取随机数
			byte[] m_cmd = new byte[0];
		    	_data = makePacket((byte) 0x01,m_cmd);
		    	for(int j=0;j<_data.length;j++)
		    		_block[j]=_data[j];
		    	encriptedMessage=bytes2HexString(_block);
		    	reader.waitforI2Cread();			
		        reader.writeSRAMBlock(_block);
		        reader.waitforI2Cwrite();
	        //Read the result
		        byte[] read_data = reader.readSRAMBlock();
		        encriptedMessage=bytes2HexString(read_data);
			if(checkPacket(read_data) == 1)
			{ 
				for(int i=0;i<8;i++)
				{
					lid[i]= read_data[i+3];//3-10
				}
				//锁id
				lidstr = bytes2HexString(lid);
				// Reply byte 11 is skipped; bytes 12 to 15 carry the lock's random value.
				rankrand[0]=read_data[12];//4 bytes in r= b[12-15]
				rankrand[1]=read_data[13];
				rankrand[2]=read_data[14];
				rankrand[3]=read_data[15];
				
				// Each task makes its own SecureRandom; nextInt(256) cast to byte fills every one
				// of the four phone random bytes.
				Random rand = new SecureRandom(); //产生4字节随机数
				
				hostrand[0]=(byte) rand.nextInt(256);
				hostrand[1]=(byte)rand.nextInt(256);
				hostrand[2]=(byte)rand.nextInt(256);
				hostrand[3]=(byte)rand.nextInt(256);
				encriptedMessage=bytes2HexString(rankrand);
				encriptedMessage=bytes2HexString(hostrand);
		
				isok=true;
			}
	    	if(isok)
	    	{

				byte[] ld = new byte[13];   	   	 	
				
	    		byte bykey[] =null;
	    		// Same key choice as GetLockPasswd, so both derive one per-lock key from the same
	    		// zone key.
	    		if(lid[2]==0)//如果锁ID第3字节是00
	    		{
	    			bykey=hexStr2Bytes(PublicKeyStr);
	    		}else
	    		{
	    			bykey=newKeyofLid(thisZoneKey,lid);
	    		}
	    		for(int i = 0; i < 8; ++i) 
	    	    {
		    			cx[i]=bykey[i];
		            cx[i + 8] = (byte) (0xff - cx[i]); 
	    	    } 
		        // Plaintext is the lock random value then the phone random value, so each run's
		        // code depends on fresh values from both sides.
		        for(int i=0;i<4;i++)
		        {
		        	 bykey[i]= rankrand[i];
		        	 bykey[i+4]= hostrand[i];
		        }
				byte cy[] = encrypt(bykey, cx, 32); 
				for(int i=0;i<8;i++)
				{
					ld[i] = cy[i];//开锁密码
				}
				ld[8] = 0;
							
				//0-7开锁密码，8为00，9-12随机数。
				for(int i=0;i<4;i++)
				{
					ld[i+9] = hostrand[i];//9-12是随机的四个数字
				}
				// A 13-byte payload makes an 18-byte frame.
				byte[] unlock = makePacket((byte)0x02, ld);
				
				// The frame is laid over the start of the reply buffer, so the block written keeps
				// that buffer's length and bytes after the 18th still hold the handshake reply.
				for(int i=0;i<unlock.length; i++)
				{
					read_data[i]= unlock[i]; 
				}
				encriptedMessage=bytes2HexString(read_data);
				reader.waitforI2Cread();	
				reader.writeSRAMBlock(read_data);// 写开锁命令
				reader.waitforI2Cwrite();
		        byte[] ack_data = reader.readSRAMBlock();
		        encriptedMessage=bytes2HexString(ack_data);
		        if(checkPacket(ack_data) == 1)
		        {
					// As in ReadLIDTask, the signed comparison accepts only status bytes 0x80
					// through 0xBF.
					if(ack_data[2]<(byte)0xC0)
					{
						return "true";
					}
					return "false";
		        }else
		        {		    
					return "false";
		        }
		    }else
		    {//I2C handshaking，未成功
				return "false";

		    }//if(isok)
	   }catch(Exception e)
	   {
		   return "false";
	   }
	   
	   }
	    
	  @Override
	  protected void onProgressUpdate(String... values) {
	        Message msg = mHandler.obtainMessage();
	        msg.what=1;
	        msg.obj = values[0];
	        mHandler.sendMessage(msg);
      }

	  @Override
	    protected void onPostExecute(String openOK) {
			 	 // Sends the lock ID as what=10 and the result as what=12, with a 100 ms sleep on
			 	 // the UI thread between them.
			 	 Message msg = mHandler.obtainMessage();
			 	 msg.what=10;
			 	 msg.obj = lidstr;
	        mHandler.sendMessage(msg);        
	        try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				
				e.printStackTrace();
			}
	       Message msg2 = mHandler.obtainMessage();
	       msg2.what=12;
	       msg2.obj = openOK;
	       mHandler.sendMessage(msg2);
       
	    }
    
  }

/**
 * Follows UnLockTask step for step, but sends command 0x03 and posts its result as what=13; a bad
 * handshake reply returns "false" at once instead of through a flag.
 */
private class LockTask extends AsyncTask<Void, String, String> {
	String lidstr = "";
	String thisZoneKey="";
    public Boolean exit=false;
	Handler mHandler;  
	public LockTask(String thisZoneKey,Handler thisHandler)
     {
	       this.thisZoneKey=thisZoneKey;
	    mHandler=thisHandler;
     }
    @Override
     protected String doInBackground(Void... params) {
	byte[] _data=null;
	byte[] _block = new byte[32];
	byte cx[] = new byte[16]; 
	byte lid[] = new byte[8]; 
	byte rankrand[] = new byte[4]; 
	byte hostrand[] = new byte[4]; 
 
    String encriptedMessage="";
 	   	 
    if (!isReady()) return "false";

   	try 
    {
		while(true)
		{
			//Check I2CSession register bit 6 if ready to Read
			byte res = reader.getSessionRegister(I2C_Enabled_Commands.SR_Offset.NC_REG);
			if((byte)(res & (byte)0x40) == (byte)0x40)
			{
				break;
				
			}
			if(exit) break;
		}


	   	 //I2C Handshaking。获取随机数
		if(exit) return "false";
		byte[] m_cmd = new byte[0];
	    _data = makePacket((byte) 0x01,m_cmd);
	    for(int j=0;j<_data.length;j++)
	    	_block[j]=_data[j];
	    encriptedMessage=bytes2HexString(_block);
	    reader.waitforI2Cread();			
	    reader.writeSRAMBlock(_block);
	    reader.waitforI2Cwrite();
        byte[] read_data = reader.readSRAMBlock();
        encriptedMessage=bytes2HexString(read_data);
		if(checkPacket(read_data) == 1)
		{ 
			for(int i=0;i<8;i++)
			{
				lid[i]= read_data[i+3];//3-10
			}
			lidstr = bytes2HexString(lid);
			rankrand[0]=read_data[12];//4 bytes in r= b[12-15]
			rankrand[1]=read_data[13];
			rankrand[2]=read_data[14];
			rankrand[3]=read_data[15];
			
			Random rand = new SecureRandom(); //产生4字节随机数
			
			hostrand[0]=(byte) rand.nextInt(256);
			hostrand[1]=(byte)rand.nextInt(256);
			hostrand[2]=(byte)rand.nextInt(256);
			hostrand[3]=(byte)rand.nextInt(256);
			encriptedMessage=bytes2HexString(rankrand);
			encriptedMessage=bytes2HexString(hostrand);
			

		}else
		{
			return "false";
			
		}

		byte[] ld = new byte[13];   	   	 	
		
		byte bykey[] =null;
		if(lid[2]==0)//如果锁ID第3字节是00
		{
			bykey=hexStr2Bytes(PublicKeyStr);
		}else
		{
			bykey=newKeyofLid(thisZoneKey,lid);
		}
		for(int i = 0; i < 8; ++i) 
	    {
    			cx[i]=bykey[i];
            cx[i + 8] = (byte) (0xff - cx[i]); 
	    } 
		 for(int i=0;i<4;i++)
	        {
	        	 bykey[i]= rankrand[i];
	        	 bykey[i+4]= hostrand[i];
	        }
			byte cy[] = encrypt(bykey, cx, 32); 
			for(int i=0;i<8;i++)
			{
				ld[i] = cy[i];//关锁密码
			}
			ld[8] = 0;
			
			//0-7 关锁密码, 8为00, 9-12随机数。
			for(int i=0;i<4;i++)
			{
				ld[i+9] = hostrand[i];//9-12是随机的四个数字
			}
    		// The 13-byte payload makes an 18-byte frame, laid over the reply buffer as in
    		// UnLockTask.
    		byte[] lock = makePacket((byte)0x03, ld);
		
			for(int i=0;i<lock.length; i++)
			{
				read_data[i]= lock[i]; 
			}
			encriptedMessage=bytes2HexString(read_data);
			 reader.waitforI2Cread();	
			 reader.writeSRAMBlock(read_data);// 写关锁命令
			 reader.waitforI2Cwrite();
	        byte[] ack_data = reader.readSRAMBlock();
	        encriptedMessage=bytes2HexString(ack_data);
	        if(checkPacket(ack_data) == 1)
	        {
				if(ack_data[2]<(byte)0xC0)
				{
					return "true";
				}
				return "false";

	        }else
	        {		    
				return "false";
	        }
   } catch (Exception e) {
	   return "false";//操作失败
	}
   
   }
    
  @Override
  protected void onProgressUpdate(String... values) {
        Message msg = mHandler.obtainMessage();
        msg.what=1;
        msg.obj = values[0];
        mHandler.sendMessage(msg);
  }

  @Override
    protected void onPostExecute(String openOK) {
		 	 // Posts what=10 with the lock ID, then what=13 with the result after 100 ms.
		 	 Message msg = mHandler.obtainMessage();
		 	 msg.what=10;
		 	 msg.obj = lidstr;
        mHandler.sendMessage(msg);        
        try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			
			e.printStackTrace();
		}
       Message msg2 = mHandler.obtainMessage();
       msg2.what=13;
       msg2.obj = openOK;
       mHandler.sendMessage(msg2);
   
    }

}
  /**
   * Authenticates like UnLockTask, then sends command 0x04 with a new enciphered lock key and zone
   * ID; on success the lock ID from the acknowledgement replaces lidstr, and onPostExecute posts
   * what=10, then what=14.
   */
  private class UpdateKeyTask extends AsyncTask<Void, String, String> {
		String lidstr = "";
		String thisZoneKey="";
		String thisZoneId="";
	     public Boolean exit=false;
		Handler mHandler;  
		public UpdateKeyTask(String thisZoneId,String thisZoneKey,Handler thisHandler)
	       {
		       this.thisZoneKey=thisZoneKey;
			   this.thisZoneId=thisZoneId;
		    mHandler=thisHandler;
	       }
	       @Override
	       protected String doInBackground(Void... params) {
	    	byte[] _data=null;
	    	byte[] _block = new byte[32];
	    	byte cx[] = new byte[16]; 
	    	byte lid[] = new byte[8]; 
	    	byte rankrand[] = new byte[4]; 
	    	byte hostrand[] = new byte[4]; 
	    	String encriptedMessage="";
	    	   	   	 
	    	if (!isReady()) return "false";
	    	
	       	try 
	    	{
	    		while(true)
	    		{
	    			//Check I2CSession register bit 6 if ready to Read
	    			byte res = reader.getSessionRegister(I2C_Enabled_Commands.SR_Offset.NC_REG);
	    			if((byte)(res & (byte)0x40) == (byte)0x40)
	    			{
	    				break;
	    				
	    			}
	    			if(exit) break;
	    		}
	
	
	    	   	 //I2C Handshaking。获取随机数
				if(exit) return "false";
				byte[] m_cmd = new byte[0];
			    	_data = makePacket((byte) 0x01,m_cmd);
			    	for(int j=0;j<_data.length;j++)
			    		_block[j]=_data[j];
			    	encriptedMessage=bytes2HexString(_block);
			    	reader.waitforI2Cread();			
			        reader.writeSRAMBlock(_block);
			        reader.waitforI2Cwrite();
		        //Read the result
			        byte[] read_data = reader.readSRAMBlock();
			        encriptedMessage=bytes2HexString(read_data);
		 		if(checkPacket(read_data) == 1)
				{ 
					for(int i=0;i<8;i++)
					{
						lid[i]= read_data[i+3];//3-10
					}
					
					lidstr = bytes2HexString(lid);
					rankrand[0]=read_data[12];//4 bytes in r= b[12-15]
					rankrand[1]=read_data[13];
					rankrand[2]=read_data[14];
					rankrand[3]=read_data[15];
					
					Random rand = new SecureRandom(); //产生4字节随机数
					
					hostrand[0]=(byte) rand.nextInt(256);
					hostrand[1]=(byte)rand.nextInt(256);
					hostrand[2]=(byte)rand.nextInt(256);
					hostrand[3]=(byte)rand.nextInt(256);
					encriptedMessage=bytes2HexString(rankrand);
					encriptedMessage=bytes2HexString(hostrand);
					
					
				}else
				{
					return "false";
				}

    			// Payload: 0 to 7 code, 8 to 15 enciphered lock key, 16 to 17 zone ID, 18 zero, 19
    			// to 22 phone random value, making a 28-byte frame.
    			byte[] ld = new byte[23];  

	    		byte bykey[] =null;
	    		// The authenticating key follows the unlock rule, so a lock ID with byte 2 zero
	    		// still proves itself with the fixed key.
	    		if(lid[2]==0)//如果锁ID第3字节是00
	    		{
	    			bykey=hexStr2Bytes(PublicKeyStr);
	    		}else
	    		{
	    			bykey=newKeyofLid(thisZoneKey,lid);
	    		}
    			
   	    		for(int i = 0; i < 8; ++i) 
	    	    {
		    			cx[i]=bykey[i];
		            cx[i + 8] = (byte) (0xff - cx[i]); 
	    	    } 
    			for(int i=0;i<4;i++)
				{
					bykey[i]= rankrand[i];//move to cmd
					bykey[i+4]= hostrand[i];//move to cmd
				}
				byte cy[] = encrypt(bykey, cx, 32); //0-7 验证密码
				
				for(int i=0;i<8;i++)
				{
					ld[i] = cy[i];//move to cmd
				}
				
				// Only the first two bytes of the zone ID are sent, so it needs at least 4 hex
				// digits.
				String newAID=this.thisZoneId;
				
				//锁密钥加密			
				bykey =newKeyofLid(thisZoneKey,lid);
				// The new lock key always comes from newKeyofLid with the given zone key, even
				// when lock ID byte 2 is zero, and is enciphered under this constant key; its
				// first 8 bytes are sent.
				byte rancx[] = hexStr2Bytes("A1B2C3D4E5F613243546587A8B9CADBC"); 
				cy = encrypt(bykey, rancx, 32); 

				for(int i=0;i<8;i++)
				{
					ld[i+8] = cy[i];//move to cmd
				}

				
				//区域ID 2字节，其后为00
				cy = hexStr2Bytes(newAID);
				ld[16] = cy[0];
				ld[17] = cy[1];
				ld[18] = 00;	

				//手机随机数
				for(int i=0;i<4;i++)
				{
				  ld[i+8+8+3] = hostrand[i];//move to cmd
				}
    			
	    		byte[] update = makePacket((byte)0x04, ld);
			
				for(int i=0;i<update.length; i++)
				{
					read_data[i]= update[i]; 
				}
				encriptedMessage=bytes2HexString(read_data);
				reader.waitforI2Cread();	
				reader.writeSRAMBlock(read_data);// 写密钥更新命令
				reader.waitforI2Cwrite();
	         byte[] ack_data = reader.readSRAMBlock();
	         encriptedMessage=bytes2HexString(ack_data);
	         if(checkPacket(ack_data) == 1)
	         {
	        	if(ack_data[2]<(byte)0xC0)
	        	{
	        		//抽取锁信息
					for(int i=0;i<8;i++)
					{
						// The acknowledgement's bytes 3 to 10 become the reported lock ID, so
						// what=10 carries the ID the lock returns after the update.
						lid[i] = ack_data[i+3];
					}
					lidstr = bytes2HexString(lid);
					return "true";
	        	}
	        	return "false";
			 } 
		    else
		    {
				return "false";

		    }
	    	} catch (Exception e) {
				return "false";
			}	    
	    	   
	       }
        
	  @Override
        protected void onProgressUpdate(String... values) {
            Message msg = mHandler.obtainMessage();
            msg.what=1;
            msg.obj = values[0];
            mHandler.sendMessage(msg);
        }

	@Override
        protected void onPostExecute(String m_hex) {
			 	 Message msg = mHandler.obtainMessage();
			 	 msg.what=10;
			 	 msg.obj = lidstr;
            mHandler.sendMessage(msg);        
            try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				
				e.printStackTrace();
			}
           Message msg2 = mHandler.obtainMessage();
           msg2.what=14;
           msg2.obj = m_hex;
           mHandler.sendMessage(msg2);
       
        }	
	  }
  
	  /**
	   * Sends a new lock ID with command 0x0E after the 0x01 handshake, and posts only what=11
	   * with "true" or "false".
	   */
	  private class WriteLIDTask extends AsyncTask<Void, String, String> {
			String thisLid = "";
		     public Boolean exit=false;
			Handler mHandler;  
			public WriteLIDTask(String thisLid,Handler thisHandler)
		       {			
			    this.thisLid=thisLid;
			    mHandler=thisHandler;
		       }
		       @Override
		       protected String doInBackground(Void... params) {
		    	byte[] _data=null;
		    	byte[] _block = new byte[32];
		    	byte lid[] = new byte[8]; 
		    	byte rankrand[] = new byte[4]; 
		    	byte hostrand[] = new byte[4]; 
		    	String encriptedMessage="";
		    	   	   	 
		    	
		    	if (!isReady()) return "false";
		    	boolean isok=false;
		    	try 
		    	{
		    		while(true)
		    		{
		    			//Check I2CSession register bit 6 if ready to Read
		    			byte res = reader.getSessionRegister(I2C_Enabled_Commands.SR_Offset.NC_REG);
		    			if((byte)(res & (byte)0x40) == (byte)0x40)
		    			{
		    				break;
		    				
		    			}
		    			if(exit) break;
		    		}
		    		if(exit) return "false";
		    		//I2C Handshaking。获取随机数
    				byte[] m_cmd = new byte[0];
    			    	_data = makePacket((byte) 0x01,m_cmd);
    			    	for(int j=0;j<_data.length;j++)
    			    		_block[j]=_data[j];
    			    	encriptedMessage=bytes2HexString(_block);
    			    	reader.waitforI2Cread();			
    			        reader.writeSRAMBlock(_block);
    			        reader.waitforI2Cwrite();
    		        byte[] read_data = reader.readSRAMBlock();
    		        encriptedMessage=bytes2HexString(read_data);
    		 		if(checkPacket(read_data) == 1)
    				{ 
    					for(int i=0;i<8;i++)
    					{
    						lid[i]= read_data[i+3];//3-10
    					}
    					
    					rankrand[0]=read_data[12];//4 bytes in r= b[12-15]
    					rankrand[1]=read_data[13];
    					rankrand[2]=read_data[14];
    					rankrand[3]=read_data[15];
    					
    					Random rand = new SecureRandom(); //产生4字节随机数
    					
    					hostrand[0]=(byte) rand.nextInt(256);
    					hostrand[1]=(byte)rand.nextInt(256);
    					hostrand[2]=(byte)rand.nextInt(256);
    					hostrand[3]=(byte)rand.nextInt(256);
    					encriptedMessage=bytes2HexString(rankrand);
    					encriptedMessage=bytes2HexString(hostrand);
    					isok=true;
    					
    				}
		    	if(isok)
		    	{
	    			// thisLid must give at least 8 bytes; its first 8 become payload bytes 0 to 7.
	    			byte cy[] = hexStr2Bytes(this.thisLid);
	    			byte[] ld = new byte[23];   	

		    		for(int i=0;i<8;i++)
		    		{
		    			ld[i] = cy[i];//move to cmd 前8字节是锁ID
		    		}
		            byte cx1[] = hexStr2Bytes("A1B2C3D4E5F613243546587A8B9CADBC"); 		    		    
		    		byte rankcy[] = hexStr2Bytes(PublicKeyStr); 
	   				// Bytes 8 to 15 are the fixed initial key enciphered under the constant key,
	   				// with no lock- or zone-specific input.
	   				cy = encrypt(rankcy, cx1, 32);
					
		    		for(int i=0;i<8;i++)//8~F 加密后的第1段密钥
					{
						ld[i+8] = cy[i];//move to cmd
					}		    		
		    		ld[16]=0;
		    		ld[17]=0;
		    		ld[18]=0;
		    		
		    		//19~22 锁随机数||11223344 加密后的第2段密钥
					
					for(int i=0;i<4;i++)
					{
						// cy now holds encrypt's 8-byte output and is overwritten as new
						// plaintext: the lock random value, then 11 22 33 44.
						cy[i]= rankrand[i];
					}
					cy[4]=0x11;
					cy[5]=0x22;
					cy[6]=0x33;
					cy[7]=0x44;
					
					cy = encrypt(cy, cx1, 32); 	
					
					// Only the first 4 of the 8 enciphered bytes are sent, as payload bytes 19 to
					// 22.
					for(int i=0;i<4;i++)
					{
						ld[i+19] = cy[i];//move to cmd
					}

		    		// The 23-byte payload makes a 28-byte frame, within checkPacket's 27-byte
		    		// payload limit.
		    		byte[] writeid = makePacket((byte)0x0E, ld);
				
					for(int i=0;i<writeid.length; i++)
					{
						read_data[i]= writeid[i]; 
					}
					encriptedMessage=bytes2HexString(read_data);
					reader.waitforI2Cread();	
					reader.writeSRAMBlock(read_data);// 写锁ID命令
					reader.waitforI2Cwrite();
		         byte[] ack_data = reader.readSRAMBlock();
		         encriptedMessage=bytes2HexString(ack_data);
		         if(checkPacket(ack_data) == 1)
		         {
		        	 if(ack_data[2]<(byte)0xC0)
		        	 {
		        		 return "true";
		        	 } else return "false";
		         } else return "false";
		         
		    	}else 
		    	//I2C handshaking，未成功
					return "false";
		    	} catch (Exception e) {
		    		return "false";
		    	}
		   }
	        
		  @Override
	        protected void onProgressUpdate(String... values) {
	            Message msg = mHandler.obtainMessage();
	            msg.what=1;
	            msg.obj = values[0];
	            mHandler.sendMessage(msg);
	        }

		  @Override
    protected void onPostExecute(String m_hex) 
    {
                // Unlike the other write tasks, no lock ID message comes before the result.
                Message msg2 = mHandler.obtainMessage();
                msg2.what=11;
               msg2.obj = m_hex;
               mHandler.sendMessage(msg2);
    }
	 
}
		
}
