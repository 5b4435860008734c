/*
 * Defines role codes as integer constants from NUL_ROLE at 0 to SA at 1000. They are not declared
 * in numeric order: OWNER at 255 comes after KEFU at 300, and DELETED is 50.
 */
package rc.letshow.api.model;

/**
 * 角色对象定义
 */
public class Roler {

    public static final int DELETED = 50; //已经删除的
    public static final int NUL_ROLE = 0;
    public static final int NORMAL = 25;   //分私密密码和公开密码
    public static final int TMPVIP = 66; //7天内购买会员
    public static final int VIP = 88;
    public static final int MEMBER = 100;
    public static final int CMANAGER = 150; //频道管理员(自己创建的频道中加管理)
    public static final int PMANAGER = 175; //平台管理员(管理所有频道)
    public static final int MANANGER = 200; //超级管理员(定几个人)
    public static final int KEFU = 300;     //新增的客服组，不影响登录客服
    public static final int OWNER = 255;
    public static final int SA = 1000;  //这是服务端调试用扩展的角色
}
