package com.evrelin.im;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.evrelin.core.FileTransferHelper;
import com.evrelin.core.FileUploadSocket;
import com.evrelin.core.PTTRunTime;
import com.evrelin.core.SessionState;
import com.evrelin.core.entity.PTTGroup;
import com.evrelin.core.entity.UploadMediaInfo;
import com.evrelin.core.packet.SendResultPacket;
import com.evrelin.im.listener.IMDownloadStatusListener;
import com.evrelin.im.listener.IMMessageReceiveListener;
import com.evrelin.im.listener.IMMessageSendStatusListener;
import com.evrelin.im.listener.IMUnReadCountListener;
import com.evrelin.im.entity.ImEntity;
import com.evrelin.im.packet.IMMegNotify;
import com.evrelin.im.packet.IMMessage;
import com.evrelin.im.packet.IMSendResult;
import com.evrelin.tcp.callback.StringListener;
import com.evrelin.util.ByteConvert;
import com.evrelin.util.JSONHelper;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;
import com.evrelin.util.pinyin.CharacterParser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class IMService {
	public static final SimpleDateFormat DateFormat_yyyyMMdd=new SimpleDateFormat("yyyyMMdd");
	public interface GpsFileCallback{
		void onResult(int code,String path);
	}

	private int mIMtype=0;
	private int mcurrshowEntityType=0;
	private int mcurrshowEntityID=0;
	private static final String TAG = "IMService";
	private Context mcontext;
	private static IMService mimService;
	public static IMService getInstance(){
		return mimService;
	}
	private List<ImEntity> imEntitieList;
	private ImEntity[] mIMEntityarray;
	private volatile int totalunreadcount=0;
	private volatile boolean mIsGetHistoryIMing=false;
	private CharacterParser mcharacterParser;
	public IMService(Context context){

		try{
			IMService.mimService=this;
			this.mcontext=context;
			IMConfig.setAppContext(context);
			mcharacterParser=CharacterParser.getInstance();
			PTTRunTime.getInstance().addTcpHandler(IMMegNotify.class.getSimpleName(),monReceiveIMMegNotifyPacketListenser);
			IMDBManager.resetSendingIMMessage();//重置发送中的消息状态
			startdeleteTimeoutIMFile();//删除超时文件
			RegistDeleteIMFileAlarmManger();//注册定时删除闹钟
			RegistDeleteIMFileAlarmBroadcastReceiver();//注册删除闹钟广播事件
			PTTRunTime.getInstance().addUdpHandler(IMMegNotify.class.getSimpleName(), monReceiveIMMegNotifyPacketListenser);
		}catch(Exception e){
			e.printStackTrace();
			LogHelper.writeException("IMService new Error:",e);
		}
	}

	private StringListener monReceiveIMMegNotifyPacketListenser=new StringListener() {
		@Override
		public void onMessage(String json) {
			myOnReceiveJsonPacket(json);
		}
	};

	private void myOnReceiveJsonPacket(String json){
		try{
			Log.i("TEST","myOnReceiveJsonPacket "+json);
			IMMegNotify notify=new IMMegNotify(json);
			if("youhaveunreadim".equals(notify.getKey())){
				getHistoryIMFromServer();
			}else{
				getIMMessageFromServer(notify);
			}
						
		}catch(Exception e){
			e.printStackTrace();
			LogHelper.writeException("IMService.monReceiveIMMegNotifyPacketListenser Error:",e);
		}
	}

	/*接收数据的处理*/
	private void getIMMessageFromServer(IMMegNotify notify){
		 new Thread(new GetIMMessageRunnable(notify)).start();
	}

	private void getHistoryIMFromServer(){
		if(mIsGetHistoryIMing){
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized(IMService.this){
					if(mIsGetHistoryIMing){
						return;
					}
					mIsGetHistoryIMing=true;
				}
				try{
					String url="http://"+IMConfig.getServerIP()+":"+IMConfig.getServerPort()+"/Page/GetMyHisoryIMMessage.aspx?account="+SessionState.getInstance().getUserInfo().getUserAccount()+"&password="+IMService.Base64EncodeString(SessionState.getInstance().getUserInfo().getPassword())+"&imei="+SessionState.getInstance().getUserInfo().getImei()+"&myid="+SessionState.getInstance().getUserInfo().getUserID()+"&getcount=20";
					int count=0;
					int allcount=0;
					do{
						count=0;
						String response=doHttpGet(url);
						if(!TextUtils.isEmpty(response)){
							JSONArray ret=new JSONArray(response);
							for(int i=0; i < ret.length(); i++){
								IMMessage msg=new IMMessage(Base64DecodeString(ret.get(i).toString()));
								onReceiveIMMessage(msg);
							}
							count=ret.length();
						}
						allcount+=count;
					}while(count>=20);
					LogHelper.write("getHistoryIM From Server.totalcount="+allcount);
				}catch(Exception e){
					e.printStackTrace();
					LogHelper.writeException("IMService.getHistoryIMFromServer Error:",e);
				}finally{
					mIsGetHistoryIMing=false;
				}
			}
		}).start();
	}

	class GetIMMessageRunnable implements Runnable{
		private IMMegNotify notify;
		public GetIMMessageRunnable(IMMegNotify imMegNotify) {
			notify=imMegNotify;
		}
		@Override
		public void run() {
			try{
				long s=System.currentTimeMillis();
				String url="http://"+IMConfig.getServerIP()+":"+IMConfig.getServerPort()+"/Page/GetIMMessage.aspx?account="+SessionState.getInstance().getUserInfo().getUserAccount()+"&password="+IMService.Base64EncodeString(SessionState.getInstance().getUserInfo().getPassword())+"&imei="+SessionState.getInstance().getUserInfo().getImei()+"&myid="+SessionState.getInstance().getUserInfo().getUserID()+"&meskey="+notify.getKey();
				Log.i("TEST","receive im key="+notify.getKey());
				String getstr=doHttpGet(url);
				Log.i("TEST","response "+getstr);
				if(!TextUtils.isEmpty(getstr) && !getstr.equals("{}")){
					IMMessage msg=new IMMessage(getstr);
					msg.decryptMessage();
					msg.SetSendTimeMillis(System.currentTimeMillis());
					onReceiveIMMessage(msg);
				}else{
					LogHelper.write("getIMMessage is null by key="+notify.getKey());
				}
				LogHelper.write("getIMMessage key="+notify.getKey()+" use time="+(System.currentTimeMillis()-s));
			}catch(Exception e){
				e.printStackTrace();
				LogHelper.writeException("IMService.getIMMessageFromServerRunnable Error:",e);
			}
		}
	}

	private void onReceiveIMMessage(IMMessage message){
		if(message.getMessageType()==1 && (message.getMessage()==null || message.getMessage().length()==0)){
			LogHelper.write("IMService","onReceiveIMMessage messageType == 1, message is empty returned.");
			return;
		}
		if(message.getSenderName()==null || message.getSenderName().length()==0){
			LogHelper.write("IMService","onReceiveIMMessage sender name is empty returned.");
			return;
		}
		message.SetSendStatus(0);
		if((message.getIMType()==1 && message.getIMType()==mIMtype && message.getDesType()==mcurrshowEntityType && ((message.getDesType()==1 && message.getSenderID()==mcurrshowEntityID) || (message.getDesType()!=1 && message.getDesID()==mcurrshowEntityID))) || (message.getIMType()!=1 && message.getIMType()==mIMtype)){
			message.SetIsRead(true);
		}


		if(message.getMessageType()==2 || message.getMessageType()==4){
			String filename= dodownloadIMFileFromServer(message.getPicThumbnailUrl());
			if(!TextUtils.isEmpty(filename)){
				message.setPicThumbnailUrl(filename);
			}
		}
		IMDBManager.insertIMMessage(message);

		ImEntity entity = getIMEntity(message.getIMType(),message.getDesType(),message.getDesType()==1?message.getSenderID():message.getDesID());
		if(entity!=null){
			entity.setLastMessage(message.getSenderName()+":"+message.GetMessgeDesc());
			entity.setTime(System.currentTimeMillis());
			if(!message.GetIsRead()){
				entity.setUnread(entity.getUnread()+1);
			}
			IMDBManager.saveLastContactEntity(entity);
		}else{
			entity=new ImEntity();
			entity.setImType(message.getIMType());
			entity.setDestType(message.getDesType());
			if(message.getDesType()==1){
				entity.setEntityId(message.getSenderID());
				entity.setName(message.getSenderName());
			}else{
				entity.setEntityId(message.getDesID());
				entity.setName(message.getDesName());
			}
			entity.setLastMessage(message.getSenderName()+":"+message.GetMessgeDesc());
			entity.setTime(message.GetSendTimeMillis());
			entity.setUnread(message.GetIsRead()?0:1);
			addIMEntity(entity);
		}
	    IMDBManager.saveLastContactEntity(entity);
	   
		performOnReceiveIMMessageListener(message);
		//增加未读数
		if(!message.GetIsRead()){
			totalunreadcount++;
			Util.playNewMessageSound();
			Util.vibrate(this.mcontext);
		}
		performOnIMUnReadCountChangedListener(totalunreadcount);
	}

	private String doHttpGet(String urlstr) throws IOException{
		URL url=new URL(urlstr);
		HttpURLConnection conn=(HttpURLConnection)url.openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(5000);
		conn.setUseCaches(false);
		String charset="utf-8";
		if(!TextUtils.isEmpty(charset)){
			conn.setRequestProperty("Accept-Charset", charset);
			conn.setRequestProperty("contentType", charset);
		}
		InputStream inputStream=null;
		try{
		inputStream=conn.getInputStream();
		BufferedReader reader;
		if(TextUtils.isEmpty(charset))
		 reader =new BufferedReader(new InputStreamReader(inputStream));
		else
		 reader =new BufferedReader(new InputStreamReader(inputStream,charset));
		String line="";
		StringBuilder sb=new StringBuilder();  
		while((line=reader.readLine())!=null){
			sb.append(line);
		}
		inputStream.close();
		reader.close();
		return sb.toString();
		}finally{
			if(inputStream!=null) inputStream.close();
			conn.disconnect();
		}
	}

	public void startDownloadIMFile(IMMessage msg){
		msg.SetDownloadStatus(1);//下载中
		new Thread(new DownloadIMRunnable(msg)).start();
	}

	class DownloadIMRunnable implements Runnable{
          private IMMessage message;
          public DownloadIMRunnable(IMMessage msg) {
        	  message=msg;
		  }
          @Override
          public void run() {
        	try{
        		String filename= dodownloadIMFileFromServer(message.getMessage());
        		if(!TextUtils.isEmpty(filename)){
        			message.SetDownloadStatus(0);//下载成功
        			message.SetFileUrl(filename);
        		}else{
        			message.SetDownloadStatus(-1);//下载失败
        		}
        		IMDBManager.setIMMessageLocalFileName(message);
        	}catch(Exception e){
        		e.printStackTrace();
        		LogHelper.writeException("IMService.DownloadIMRunnable Error",e);
        		message.SetDownloadStatus(-1);//下载失败
        	}
        	
        	//下载完成后回调
        	performOnIMMessageDownloadStatusChangedListener(message,100);
		  }
      
	}
	public String dodownloadIMFileFromServer(String message_url){
		String savefilename="";
		try{
			String myurl2="http://"+IMConfig.getServerIP()+":"+IMConfig.getServerPort()+"/IMFile/"+message_url.replace("\\", "/");
			URL url=new URL(myurl2);
			HttpURLConnection conn=(HttpURLConnection)url.openConnection();
			conn.setConnectTimeout(10000);
	        conn.setReadTimeout(10000);
	        conn.setDefaultUseCaches(false);
	        conn.setUseCaches(false);
	        //保存到本地
	        String folder=Util.getMyFileSaveBasePath()+"/imfile/"+new SimpleDateFormat("yyyyMMdd").format(new Date());
	        File file= new File(url.toString());
	        String filepath=folder+"/"+file.getName();
	        
	        File folder_file=new File(folder);
	        if(!folder_file.exists()){
	        	folder_file.mkdirs();
	        }
	        file=new File(filepath);
	        InputStream inputStream=conn.getInputStream();
	        OutputStream outputStream=null;
	        boolean done=false;
	        try{
	        if(file.exists()){
	        	file.delete();
	        }
	        file.createNewFile();
	        
	        outputStream=new FileOutputStream(file);
	        byte []b=new byte[2048];
	        int count=-1;
	        while((count=inputStream.read(b))!=-1){
	        	outputStream.write(b,0,count);
	        	outputStream.flush();
	        }
	        outputStream.flush();
	        outputStream.close();
	        done=true;
	        }finally{
	        	if(outputStream!=null) outputStream.close();
	        	inputStream.close();
	        	conn.disconnect();
	        	if(!done) file.delete();
	        }
	        savefilename=filepath;
		}catch(Exception e){
			LogHelper.writeException("downloadIMFile error:",e);
			e.printStackTrace();
		}
		return savefilename;
	}

/*发送消息处理*/
	public void startSendIMMessage(IMMessage message,boolean isresend){
		message.SetSendStatus(1);//发送中
		if(!isresend){
			IMDBManager.insertIMMessage(message);
			ImEntity entity = getIMEntity(message.getIMType(),message.getDesType(),message.getDesID());
			if(entity!=null){
				entity.setLastMessage("我:"+message.GetMessgeDesc());
				entity.setTime(message.GetSendTimeMillis());
			}else{
				entity=new ImEntity();
				entity.setEntityId(message.getDesID());
				entity.setImType(message.getIMType());
				entity.setDestType(message.getDesType());
				entity.setName(message.getDesName());
				entity.setLastMessage("我:"+message.GetMessgeDesc());
				entity.setTime(message.GetSendTimeMillis());
				addIMEntity(entity);
			}
			IMDBManager.saveLastContactEntity(entity);
		}
		new Thread(new SendIMRunnable(message)).start();
	}
	public void startSendGpsFile(final IMMessage message, final GpsFileCallback callback){
		message.SetSendStatus(1);//发送中
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					message.setSenderID(SessionState.getInstance().getUserInfo().getUserID());
					message.setSenderName(SessionState.getInstance().getUserInfo().getPersonName());
					boolean sucess=uploadIMFile(message);
					if(sucess){
						if(callback!=null){
							callback.onResult(0,message.GetFileUrl());
						}
					}else{
						if(callback!=null){
							callback.onResult(-1,message.GetFileUrl());
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}).start();
	}
	class SendIMRunnable implements Runnable{
		private IMMessage message;
		public SendIMRunnable(IMMessage msg) {
			this.message=msg;
		}
		@Override
		public void run() {
			try{
				IMSendResult result=doSendIMMessage(message);
				LogHelper.write("IMSendResult:"+(result==null?"":result.toJson()));
				int ret= result==null?-1:result.getResultCode();
				
				if(result!=null && result.getResultCode()==0){
					message.SetSendStatus(0);//发送成功,
				}else{
					message.SetSendStatus(-1);//发送失败,
					if(mIMtype!=message.getIMType() || mcurrshowEntityType!=message.getDesType() || mcurrshowEntityID!=message.getDesID()){
						ImEntity entity = getIMEntity(message.getIMType(),message.getDesType(),message.getDesID());
						if(entity!=null){
							entity.setUnread(entity.getUnread()+1);
						}
						totalunreadcount++;
						performOnIMUnReadCountChangedListener(totalunreadcount);
					}
				}
				IMDBManager.updateIMMessageSendStatus(message.GetID(), message.GetSendStatus());//更新发送状态
				performOnIMMessageSendStatusChangedListener(message);  //发送状态改变后回调
			}catch(Exception e){
				e.printStackTrace();
				LogHelper.writeException("IMService.SendIMRunnable Error",e);
			}
		}
	}

	private IMSendResult doSendIMMessage(IMMessage msg){
		IMSendResult emptyResult=new IMSendResult();
		msg.setSenderID(SessionState.getInstance().getUserInfo().getUserID());
		msg.setSenderName(SessionState.getInstance().getUserInfo().getPersonName());
		if(msg.getMessageType()==2 || msg.getMessageType()==3 || msg.getMessageType()==4 || msg.getMessageType()==5 || msg.getMessageType()==100){
			boolean sucess=uploadIMFile(msg);
			if(!sucess){
				emptyResult.setResultCode(1);
				emptyResult.setMessage("IMFile Upload fail");
				return emptyResult;
			}
		}
		
		long start=System.currentTimeMillis();
		String getstr="";
		IMSendResult response=null; 
		try{
			getstr=doSendIMByHttpPost(msg);
			if(!TextUtils.isEmpty(getstr)){
				response=new IMSendResult(getstr);
			}else{
				response=new IMSendResult();
				response.setResultCode(1);
				response.setMessage("http response error.");
			}
		}catch(Exception e){
			response=new IMSendResult();
			response.setResultCode(-1);
			e.printStackTrace();
			LogHelper.writeException("IMService.doSendIMMessage Error",e);
		}
		Log.e("evrelin", "doSendIMMessageByHttp use time="+(System.currentTimeMillis()-start));
		LogHelper.write("doSendIMMessageByHttp use time="+(System.currentTimeMillis()-start));
		return response;
	}

	public List<ImEntity> getImEntitieList() {
		if(imEntitieList==null){
			initIMGroup();
		}
		return imEntitieList;
	}

	private String doSendIMByHttpPost(IMMessage msg) throws IOException{
		
		String urlstr="http://"+IMConfig.getServerIP()+":"+IMConfig.getServerPort()+"/Page/SendIMMessage.aspx";
		URL url=new URL(urlstr);
		Log.i("TEST","doSendIMByHttpPost "+urlstr);
		HttpURLConnection conn=(HttpURLConnection)url.openConnection();
		conn.setRequestMethod("POST");
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(5000);
		conn.setUseCaches(false);
		String charset="utf-8";
		if(!TextUtils.isEmpty(charset)){
			conn.setRequestProperty("Accept-Charset", charset);
			conn.setRequestProperty("contentType", charset);
		}
		//设置应用程序要向urlConnection  写入数据
		conn.setDoOutput(true);
		StringBuffer sb=new StringBuffer();
		sb.append("account");
		sb.append("=");
		sb.append(SessionState.getInstance().getUserInfo().getUserAccount());
		sb.append("&");
		sb.append("password");
		sb.append("=");
		sb.append(IMService.Base64EncodeString(SessionState.getInstance().getUserInfo().getPassword()));
		sb.append("&");
		sb.append("imei");
		sb.append("=");
		sb.append(SessionState.getInstance().getUserInfo().getImei());
		sb.append("&");
		sb.append("message");
		sb.append("=");
		sb.append(IMService.Base64EncodeString(msg.toJson()));
		Log.i("TEST","base64: "+msg.toJson());
		byte entitydata[]=sb.toString().getBytes("utf-8");
        OutputStream outStream=conn.getOutputStream();
        outStream.write(entitydata);
        outStream.flush();
        outStream.close();
        
		InputStream inputStream=conn.getInputStream();
		BufferedReader reader;
		if(TextUtils.isEmpty(charset))
		 reader =new BufferedReader(new InputStreamReader(inputStream));
		else
		 reader =new BufferedReader(new InputStreamReader(inputStream,charset));
		String line="";
		StringBuilder sb1=new StringBuilder();  
		while((line=reader.readLine())!=null){
			sb1.append(line);
		}
		inputStream.close();
		reader.close();
		conn.disconnect();
		Log.i("TEST","response "+sb1.toString());
		return sb1.toString();

	}
	private String doSendIMByHttpGet(IMMessage msg) throws IOException{
		String message64=Base64EncodeString(msg.toJson());
		Log.e("tideensendim", "message64str="+message64);
		String myurl="http://"+IMConfig.getServerIP()+":"+IMConfig.getServerPort()+"/Page/SendIMMessage.aspx"+
		"?account="+SessionState.getInstance().getUserInfo().getUserAccount()+"&password="+Base64EncodeString(SessionState.getInstance().getUserInfo().getPassword())+"&imei="+SessionState.getInstance().getUserInfo().getImei()+"&message="+message64;
		return doHttpGet(myurl);
	}

	private boolean uploadIMFile(IMMessage message){
		InputStream fileinputStream=null;
		InputStream fileinputStreamThumb=null;
		FileUploadSocket mSocket=null;
		try{
			
			long begin=System.currentTimeMillis();
			File uploadfile=new File(message.GetFileUrl());
			if(!uploadfile.exists()){
				LogHelper.write("uploadIMFile Fail：IM文件["+message.GetFileUrl()+"]不存在");
				return false;
			}
			
			String filename=uploadfile.getName();
			String fileDesc= Util.DateFormat_yyyyMMddHHmmss.format(new Date(uploadfile.lastModified()));//文件最后修改时间
			
			fileinputStream = new FileInputStream(uploadfile);
			int filesize=fileinputStream.available();
			fileinputStreamThumb=null;
			int filesizethumb=0;
			if(message.getMessageType()==4){
				fileinputStreamThumb=new FileInputStream(message.getPicThumbnailUrl());
				filesizethumb=fileinputStreamThumb.available();
			}
			UploadMediaInfo mediaInfo=new UploadMediaInfo();
			mediaInfo.setUserName(SessionState.getInstance().getUserInfo().getUserAccount());
			if(message.getMessageType()==2){
				mediaInfo.setRemark("image");
			}
			mediaInfo.setCreateTime(fileDesc);
			mediaInfo.setFileName(filename);
			
			byte[] content1=JSONHelper.toJSON(mediaInfo).toString().getBytes("utf-8");
			
			byte[] body = null;
			if(message.getMessageType()==4){
				body=ByteConvert.ConvertIntToBytes(content1.length+15+4+filesize+filesizethumb);
			}else{
				body=ByteConvert.ConvertIntToBytes(content1.length+15+filesize);
			}
			
			byte[] contentlen=ByteConvert.ConvertIntToBytes(content1.length);
			byte[] fileinputStreamlen=ByteConvert.ConvertIntToBytes(filesize);
			mSocket=new FileUploadSocket();
			if(!mSocket.connect()){
				LogHelper.write("uploadIMFile Fail：连接服务器失败,请重试！");
				return false;
			}
			ByteBuffer bytebuff=ByteBuffer.allocate(15);
			
			bytebuff.put(FileTransferHelper.packetHeader);  //包头
			bytebuff.put(body);                                       //body长度  4字节
			if(message.getMessageType()==4){
				bytebuff.put(new byte[]{0x00,0x12});
			}else if(message.getMessageType()==100){
				bytebuff.put(new byte[]{0x00,0x64});
			}else{
				bytebuff.put(new byte[]{0x00,0x11});        //命令码两字节
			}
			bytebuff.put(contentlen);                          //JSON内容长度      4字节
			mSocket.write(bytebuff.array(), bytebuff.capacity());
			
			mSocket.write(content1, content1.length);
			if(message.getMessageType()==4){
				mSocket.write(fileinputStreamlen, fileinputStreamlen.length);
			}
			
			byte[] buff=new byte[1024];
			int readlen;
			while((readlen=fileinputStream.read(buff))>0){
				mSocket.write(buff, readlen);
			}
			fileinputStream.close();
			if(message.getMessageType()==4){
				if(fileinputStreamThumb!=null){
					buff=new byte[1024];
					while((readlen=fileinputStreamThumb.read(buff))>0){
						mSocket.write(buff, readlen);
					}
					fileinputStreamThumb.close();
				}
			}
			
			SendResultPacket response= mSocket.waitServerConfirm();
			mSocket.close();
			mSocket=null;
			LogHelper.write("uploadIMFile["+filename+"] user time="+(System.currentTimeMillis()-begin));
			if(response!=null && response.getResult()){
				LogHelper.write("uploadIMFile ret "+response.toJson());
				message.setMessage(response.getMessage());
				IMDBManager.setIMMessageUploadFileURL(message);
				return true;
			}else{
				LogHelper.write("uploadIMFile Fail："+(response==null?"服务器没有回复消息":response.getMessage()));
				return false;
			}
		}catch(Exception e){
			e.printStackTrace();
			LogHelper.writeException("uploadIMFile Error",e);
			if(mSocket!=null){
				try{
					mSocket.close();
				}catch(Exception e2){
					e2.printStackTrace();
				}
			}
			return false;
		}finally{
			closeQuietly(fileinputStream);
			closeQuietly(fileinputStreamThumb);
		}
	}

	private static void closeQuietly(Closeable c){
		if(c==null) return;
		try{
			c.close();
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	
	public void setCurrShowEntity(int imtype,int destType,int destId){
		mIMtype=imtype;
		mcurrshowEntityType=destType;
		mcurrshowEntityID=destId;
	}
	

	public void initIMGroup(){
		try{
			totalunreadcount=0;//未读数按数据库重新统计
			List<ImEntity> list=new ArrayList<ImEntity>();
			ImEntity entity5=new ImEntity();
			entity5.setName("广播通知");
			entity5.setImType(3);//广播通知
			entity5.setDestType(1);
			entity5.setEntityId(-1);
			entity5.setPriority(5);
			list.add(entity5);
			ImEntity entity4=new ImEntity();
			entity4.setName("指挥中心");
			entity4.setImType(2);
			entity4.setDestType(1);
			entity4.setEntityId(-1);
			entity4.setPriority(4);
			list.add(entity4);
			for(PTTGroup group :SessionState.getInstance().getPttGroups()){
				ImEntity entity=new ImEntity();
				entity.setEntityId(group.getID());
				entity.setName(group.getName());
				entity.setImType(1);//群聊
				entity.setDestType(2);
				list.add(entity);
			}

			for(ImEntity im_entity:list){
				ImEntity entityd=IMDBManager.getLastContactEntity(im_entity.getImType(), im_entity.getDestType(), im_entity.getEntityId());
				if(entityd!=null){
					im_entity.setLastMessage(entityd.getLastMessage());
					im_entity.setTime(entityd.getTime());
				}
				im_entity.setUnread(IMDBManager.getUnReadMessageCount(im_entity.getImType(), im_entity.getDestType(), im_entity.getEntityId()));
				totalunreadcount+=im_entity.getUnread();
				im_entity.setPinyin(mcharacterParser.getSimpleSelling(im_entity.getName()));
			}

			// 加载单聊
			List<ImEntity> list2=IMDBManager.getLastContactEntity(1,1);
			if(list2!=null){
				for(ImEntity im_entity2:list2){
					im_entity2.setPinyin(mcharacterParser.getSimpleSelling(im_entity2.getName()));
					im_entity2.setUnread(IMDBManager.getUnReadMessageCount(1, 1, im_entity2.getEntityId()));
					totalunreadcount+=im_entity2.getUnread();
				}
				list.addAll(list2);
			}

			mIMEntityarray=list.toArray(new ImEntity[0]);
			imEntitieList=list;
			performOnIMUnReadCountChangedListener(totalunreadcount);
		}catch (Exception e){
			e.printStackTrace();
			LogHelper.writeException("IMService.initIMGroup Error",e);
		}

	}

	public void setIMEntityMessageIsRead(int imtype,int destType,int destId){
	  try{
		  IMDBManager.setIMMessageIsRead(imtype,destType,destId,true);
		  ImEntity entity= getIMEntity(imtype,destType,destId);
		  if(entity!=null){
			  entity.setUnread(0);
		  }
          if(mIMEntityarray!=null){
        	  int unreadcount=0;
        	  for(ImEntity e:mIMEntityarray){
        		  unreadcount+=e.getUnread();
        	  }
        	  totalunreadcount=unreadcount;
        	  performOnIMUnReadCountChangedListener(totalunreadcount);
          }
	  }catch(Exception e){
		  e.printStackTrace();
		  LogHelper.write("IMService.setMyIMMessageIsRead Error:"+e.toString());
	  }
	}

	private ImEntity getIMEntity(int imtype,int destType,int destId){
         if(mIMEntityarray!=null){
        	 if(imtype==1){
        		 for(ImEntity entity:mIMEntityarray){
        			 if(entity.getImType()==imtype && entity.getDestType()==destType && entity.getEntityId()==destId){
        				 return entity;
        			 }
        		 }
        	 }else if(imtype==2 || imtype==3){
        		 for(ImEntity entity:mIMEntityarray){
        			if(entity.getImType()==imtype){
       				   return entity;
        			}
                }
        	 }
         }
		return null;
	}
	private synchronized void addIMEntity(ImEntity entity){
		if(entity==null || imEntitieList==null) return;//会话列表未建立时由 initIMGroup 从数据库读入
		imEntitieList.add(entity);
		mIMEntityarray=imEntitieList.toArray(new ImEntity[0]);
	}
	//<--------------------------------------------------------闹钟删除离线文件-------------------------------------------->
	private final String AlarmBroadcastDeleteIMFileAction = "AlarmBroadcastDeleteIMFileAction";
	private PendingIntent pendingIntentDeleteIMFile=null;
	private void RegistDeleteIMFileAlarmManger(){
		try{
			AlarmManager manager=(AlarmManager)mcontext.getSystemService(Context.ALARM_SERVICE);
			if(manager!=null){
				Intent intent = new Intent(AlarmBroadcastDeleteIMFileAction);
				pendingIntentDeleteIMFile=PendingIntent.getBroadcast(mcontext, 1026, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+24*60*60*1000, 24*60*60*1000, pendingIntentDeleteIMFile);
			}
		}catch(Exception e){
			e.printStackTrace();
			LogHelper.write("RegistDeleteIMFileAlarmManger Error:"+e.toString());
		}
	}
	
	private void UnRegistDeleteIMFileAlarmManger(){
		try{
			AlarmManager manager=(AlarmManager)mcontext.getSystemService(Context.ALARM_SERVICE);
			if(manager!=null && pendingIntentDeleteIMFile!=null){
				manager.cancel(pendingIntentDeleteIMFile);
			}
		}catch(Exception e){
			e.printStackTrace();
			LogHelper.write("UnRegistDeleteIMFileAlarmManger Error:"+e.toString());
		}
	}
	
	class DeleteIMFileAlarmReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				deleteTimeoutIMFile();
			}catch(Exception e){
				e.printStackTrace();
				LogHelper.write("DeleteIMFileAlarmBroadcastReceiver.onReceive Error:"+e.toString());
			}
		}
	}

	private DeleteIMFileAlarmReceiver deleteIMFileAlarmBroadcastReceiver;
	private void RegistDeleteIMFileAlarmBroadcastReceiver(){
		try{
			deleteIMFileAlarmBroadcastReceiver = new DeleteIMFileAlarmReceiver();
			IntentFilter intentFilter=new IntentFilter();
			intentFilter.addAction(AlarmBroadcastDeleteIMFileAction);
			mcontext.registerReceiver(deleteIMFileAlarmBroadcastReceiver, intentFilter);
		}catch(Exception e){
			e.printStackTrace();
			LogHelper.write("RegistDeleteIMFileAlarmBroadcastReceiver Error:"+e.toString());
		}
	}
	
	private void UnRegistDeleteIMFileAlarmBroadcastReceiver(){
		try{
			if(deleteIMFileAlarmBroadcastReceiver!=null){
				mcontext.unregisterReceiver(deleteIMFileAlarmBroadcastReceiver);
			}
		}catch(Exception e){
			e.printStackTrace();
			LogHelper.write("UnRegistDeleteIMFileAlarmBroadcastReceiver Error:"+e.toString());
		}
	}
	
	private void startdeleteTimeoutIMFile(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				deleteTimeoutIMFile();
			}
		}).start();
	}
	private void deleteTimeoutIMFile(){
		try{
			List<String> filelist=IMDBManager.getTimeoutIMFile(15);
			if(filelist==null) return;
			for(String file:filelist){
				if(TextUtils.isEmpty(file)) continue;
				File f=new File(file);
				f.delete();
			}
		}catch(Exception e){
			e.printStackTrace();
			LogHelper.writeException("IMService.deleteTimeoutFail Error:",e);
		}
	}
	
	public void destroy(){
		try{
			imEntitieList=null;
			PTTRunTime.getInstance().removeUdpHandler(IMMegNotify.class.getSimpleName());
			PTTRunTime.getInstance().removeTcpHandler(IMMegNotify.class.getSimpleName(),monReceiveIMMegNotifyPacketListenser);
			UnRegistDeleteIMFileAlarmManger();
			UnRegistDeleteIMFileAlarmBroadcastReceiver();
		}catch(Exception e){
			e.printStackTrace();
			LogHelper.writeException("IMService.destroy Error:",e);
		}
		
	}
	
	//事件监听回调
	private List<IMMessageReceiveListener> monReceiveIMMessageListeners=new ArrayList<IMMessageReceiveListener>();
	private void performOnReceiveIMMessageListener(IMMessage message){
		for(IMMessageReceiveListener listener:monReceiveIMMessageListeners){
			try{
				listener.onReceiveIMMessage(message);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	public void addOnReceiveIMMessageListener(IMMessageReceiveListener listener){
		if(!monReceiveIMMessageListeners.contains(listener)){
			monReceiveIMMessageListeners.add(listener);
		}
	}
	public void removeOnReceiveIMMessageListener(IMMessageReceiveListener listener){
		monReceiveIMMessageListeners.remove(listener);
	}
	
	private IMUnReadCountListener monIMUnReadCountChangedListener;
	private void performOnIMUnReadCountChangedListener(int count){
		if(monIMUnReadCountChangedListener!=null){
			monIMUnReadCountChangedListener.onUnReadCountChanged(count);
		}
	}
	public void setOnIMUnReadCountChangedListener(IMUnReadCountListener listener){
		monIMUnReadCountChangedListener=listener;
	}
	
	//消息发送状态监听
	private List<IMMessageSendStatusListener> mOnIMMessageSendStatusChangedListeners=new ArrayList<IMMessageSendStatusListener>();
	private void performOnIMMessageSendStatusChangedListener(IMMessage message){
		for(IMMessageSendStatusListener listener:mOnIMMessageSendStatusChangedListeners){
			try{
				listener.onSendStatusChanged(message);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	public void addOnIMMessageSendStatusChangedListener(IMMessageSendStatusListener listener){
		if(!mOnIMMessageSendStatusChangedListeners.contains(listener)){
			mOnIMMessageSendStatusChangedListeners.add(listener);
		}
	}
	public void removeOnIMMessageSendStatusChangedListener(IMMessageSendStatusListener listener){
		mOnIMMessageSendStatusChangedListeners.remove(listener);
	}
	private List<IMDownloadStatusListener> mOnIMMessageDownloadStatusChangedListeners=new ArrayList<IMDownloadStatusListener>();
	private void performOnIMMessageDownloadStatusChangedListener(IMMessage message,int progress){
		for(IMDownloadStatusListener listener:mOnIMMessageDownloadStatusChangedListeners){
			try{
				listener.onDownloadStatusChanged(message,progress);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	public void addOnIMMessageDownloadStatusChangedListener(IMDownloadStatusListener listener){
		if(!mOnIMMessageDownloadStatusChangedListeners.contains(listener)){
			mOnIMMessageDownloadStatusChangedListeners.add(listener);
		}
	}
	public void removeOnIMMessageDownloadStatusChangedListener(IMDownloadStatusListener listener){
		mOnIMMessageDownloadStatusChangedListeners.remove(listener);
	}



	public static String Base64EncodeString(String content) throws UnsupportedEncodingException{
		byte b[]=content.getBytes("utf-8");
		return Base64EncodeString(b);
	}
	public static  String Base64EncodeString(byte[]bs){
		  return Base64.encodeToString(bs, Base64.NO_WRAP).replace("+","@");
	}

	public static String Base64DecodeString(String content) throws UnsupportedEncodingException{
		byte[]	bytes = Base64.decode(content,Base64.DEFAULT);
		return    new String(bytes,"utf-8");
	}
}
