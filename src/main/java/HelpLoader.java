/*
 * Loads help and about text from a bundled binary resource into static arrays, then checks that a
 * second resource can be read; loadAll runs both in that order.
 */
import java.io.DataInputStream;

public final class HelpLoader {
	public static String [] helps;
	public static String [] strAbout;
	public static String helpPath="/bin/help_about.bin";
	
	public static final void loadAll() {
		loadHelpText();
		checkSwitchFile();
	}
	public static final void loadHelpText() {
		DataInputStream DIS = new DataInputStream("".getClass().getResourceAsStream(helpPath));
		try{
			int in,len;
			
			// Each table is an int count followed by that many UTF strings, helps first and then
			// strAbout; a read error ends loading here and is printed, so strAbout stays unset if
			// the help table fails.
			len=DIS.readInt();
			helps = new String[len];
			System.out.println("helps len ="+len);
			for(in=0;in<len;in++){
				helps[in]=DIS.readUTF();
				System.out.println("helps["+in+"]="+helps[in]);	
			}
			
			len=DIS.readInt();
			strAbout = new String[len];
			System.out.println("strAbout len ="+len);
			for(in=0;in<len;in++){
				strAbout[in]=DIS.readUTF();
				System.out.println("strAbout["+in+"]="+strAbout[in]);	
			}
		}catch(Exception ie){
			ie.printStackTrace();
		}finally{
			try{
				DIS.close();
			}catch(Exception ie){
			}
		}
	}
	// 读取检测文件，读取失败时只打印错误
	public static final void checkSwitchFile() {
		String switchPath="/bin/switch.bin";
		DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(switchPath));
		try{
			// Only checks that one byte can be read; the value is discarded.
			dis.readByte();
		}catch(Exception e){
			System.out.println(">>ERROR! ！！！！导入检测文件异常！！！！检查此文件");
		}finally{
			try{
				dis.close();
			}catch(Exception e){
			}
		}
	}
}
