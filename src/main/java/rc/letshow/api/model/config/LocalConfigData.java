/*
 * Keeps id-to-string config entries in memory and stores them all in one file. saveFile joins
 * every entry's text form, XORs each byte with a fixed constant and writes the result. loadFile
 * reads the whole file, applies the same XOR, which undoes it, and parses each line as an integer
 * id and Base64 text. addData and getDataById read and change the map between those calls.
 */
package rc.letshow.api.model.config;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import rc.letshow.common.base64.Base64;
import rc.letshow.common.utils.Utils;
import rc.letshow.util.ExceptionLogUtil;

/**
 * 本地配置类
 */
public class LocalConfigData
{
    /**
     * Keyed by config id, so a later entry with the same id replaces an earlier one, both in
     * addData and when a file repeats an id.
     */
    HashMap<Integer, ConfigItemData> mLocalConfigList = new HashMap<Integer, ConfigItemData>();

    //加载文件
    public boolean loadFile(String strPath)
    {
        if (Utils.isEmptyStr(strPath))
        {
            return false;
        }

        //读取数据
        File file = new File(strPath);
        if (!file.exists())
        {
            return false;
        }

        // The file length becomes the buffer size. An empty file returns false and leaves the
        // current entries in place.
        int len = (int) file.length();
        if (len <= 0)
        {
            return false;
        }

        // Entries are cleared only after the path checks pass. A missing file therefore keeps the
        // old map, while an exception from here on leaves the map cleared or only partly filled.
        reset();

        try
        {
            byte[] buff = new byte[len];
            FileInputStream nputStream = new FileInputStream(file);
            nputStream.read(buff);
            nputStream.close();

            //解密
            decrypt(buff);

            ByteArrayInputStream bis = new ByteArrayInputStream(buff);
            InputStreamReader isr = new InputStreamReader(bis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            String line;
            while ((line = bufferedReader.readLine()) != null)
            {
                String[] item = line.split(",");
                ConfigItemData data = new ConfigItemData();
                data.id = Integer.parseInt(item[0]);
                data.data = Base64.decode(item[1]);
                mLocalConfigList.put(data.id, data);
            }

            bufferedReader.close();

            return true;
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
            ExceptionLogUtil.logException(e);
        } catch (IOException e)
        {
            e.printStackTrace();
            ExceptionLogUtil.logException(e);
        }
        // Only the two caught IO exceptions reach this return.
        return false;
    }

    public String getDataById(int id)
    {
        // A missing id yields an empty string rather than null.
        String data = "";
        if (mLocalConfigList.containsKey(id))
        {
            data = mLocalConfigList.get(id).data;
        }
        return data;
    }

    public void addData(int id, String data)
    {
        // Replaces any entry already stored under this id; nothing reaches disk until saveFile is
        // called.
        mLocalConfigList.put(id, new ConfigItemData(id, data));
    }

    public boolean saveFile(String strPath)
    {
        if (Utils.isEmptyStr(strPath))
        {
            return false;
        }
        // An empty map writes nothing and returns false, so an existing file keeps its old
        // content.
        if (mLocalConfigList.size() <= 0)
        {
            return false;
        }

        //创建文件 [file:///sdcard/xxx/xxx1/xxx2/XX.txt] 的形式
        int nPos = strPath.lastIndexOf("/");
        // Everything before the last slash is taken as the folder and created with its parents if
        // missing; for a/b/c.txt that folder is a/b.
        String strPathFolder = strPath.substring(0, nPos);
        File file = new File(strPathFolder);
        if (!file.exists())
        {
            file.mkdirs();
        }

        //拼装数据
        String strAllData = "";
        // HashMap order is unspecified, so line order can differ between saves. loadFile keys
        // entries by id and does not depend on that order, but it reads them back only if each
        // entry's toString forms a line of id, comma and Base64 text.
        for (HashMap.Entry<Integer, ConfigItemData> entry : mLocalConfigList.entrySet())
        {
            ConfigItemData data = entry.getValue();
            if (data == null)
            {
                continue;
            }
            strAllData += data.toString();
        }

        byte[] buff;
        // getBytes uses the platform default charset, the same default the InputStreamReader in
        // loadFile uses to decode.
        buff = strAllData.getBytes();
        encrypt(buff);
        try
        {
            FileOutputStream fos = new FileOutputStream(strPath);
            fos.write(buff);
            fos.close();
        } catch (Exception e)
        {
            e.printStackTrace();
            ExceptionLogUtil.logException(e);
            return false;
        }

        return true;
    }

    //加密
    private void encrypt(byte[] data)
    {
        // Every byte is XORed in place with the same constant. Applying the XOR a second time
        // restores the input, which is why decrypt runs the same loop.
        for (int index = 0; index < data.length; index++)
        {
            data[index] ^= 0x88;
        }
    }

    //解密
    private void decrypt(byte[] data)
    {
        for (int index = 0; index < data.length; index++)
        {
            data[index] ^= 0x88;
        }
    }

    public void reset()
    {
        // Empties the map; loadFile calls this before parsing so that loaded entries do not mix
        // with old ones.
        mLocalConfigList.clear();
    }
}
