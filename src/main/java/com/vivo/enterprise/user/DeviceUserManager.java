package com.vivo.enterprise.user;

import android.content.ComponentName;
import android.os.PersistableBundle;
import android.os.UserHandle;

import java.util.List;

/**
 * Multi-user control for the admin component passed as who. createAndManageUser does not switch to
 * the new user, so switchUser must follow, and switchUser should be checked first against
 * getUserSwitchPolicy. The switch, remove and add policies use 1 for admin only, 2 for all users
 * and 3 for no one. For removal, 2 lets a user delete only itself. The menu policy uses 1 to show
 * and 2 to hide. logoutUser returns 1, or 0 when there is no secondary account.
 * startUserInBackground and stopUser share codes 1 to -3, but -4 and -5 differ. For starting, -5
 * means the user is already running. For stopping, it means the user is not logged in. Callers
 * must not handle them alike.
 */
public interface DeviceUserManager{
    /**
     * 创建新的用户。创建后不会切换到该用户，需要调用switchUser来进行切换。
     *
     * @param who admin组件
     * @param name 用户名
     * @param profileOwner 组件名
     * @param admExtras 额外信息
     * @param flags 创建多用户用的标志
     * @return 新用户的UserHandle
     */
    public UserHandle createAndManageUser(ComponentName who, String name, ComponentName profileOwner, PersistableBundle admExtras, int flags);

    /**
     * 删除一个用户。true：删除成功，false：删除失败。
     *
     * @param who admin组件
     * @param userHandle 用户handle
     * @return boolean
     */
    public boolean removeUser(ComponentName who, UserHandle userHandle);

    /**
     * 切换指定用户。切换指定用户之前，需要判断是否允许切换。true：切换成功，false：切换失败。
     *
     * @param who admin组件
     * @param userHandle 需要切换到的用户
     * @return boolean
     */
    public boolean switchUser(ComponentName who, UserHandle userHandle);

    /**
     * 获取用户切换策略，切换用户之前进行判断。用户切换策略获取状态 1：仅允许管理员设置。2：所有用户都可设置。3：所有用户都不可用。
     *
     * @param who admin组件
     * @return int
     */
    public int getUserSwitchPolicy(ComponentName who);

    /**
     * 设置用户切换策略
     *
     * @param who admin组件
     * @param flag 设置策略 用户切换策略设置 1：仅允许管理员设置。2：所有用户都可设置。3：所有用户都不可用。
     * @return 成功/失败
     */
    public boolean setUserSwitchPolicy(ComponentName who, int flag);

    /**
     * 获取用户删除策略，删除用户时进行判断。允许/禁止使用某个用户删除其它用户。用户删除策略获取状态 1：仅允许管理员设置。 2：所有用户都可设置。 3：所有用户都不可用。
     *
     * @param who admin组件
     * @return 用户删除策略状态
     */
    public int getUserRemovePolicy(ComponentName who);

    /**
     * 设置用户删除策略
     *
     * @param who admin组件
     * @param flag 设置策略 用户删除策略 1：仅允许管理员设置。 2：所有用户都可设置，只能删除自己 3：所有用户都不可用。
     * @return 成功/失败
     */
    public boolean setUserRemovePolicy(ComponentName who, int flag);

    /**
     * 获取用户新增策略，新增用户时进行判断。允许/禁止使用新增用户。用户新增策略获取状态 1：仅允许管理员设置。 2：所有用户都可设置。 3：所有用户都不可用。
     *
     * @param who admin组件
     * @return 用户新增策略状态
     */
    public int getUserAddPolicy(ComponentName who);

    /**
     * 设置用户新增策略
     *
     * @param who admin组件
     * @param flag 设置策略 用户新增策略 1：仅允许管理员设置。 2：所有用户都可设置。 3：所有用户都不可用。
     * @return 成功/失败
     */
    public boolean setUserAddPolicy(ComponentName who, int flag);

    /**
     * 获取切换用户入口策略，控制Menu中用户切换入口是否显示。
     *
     * @param who admin组件
     * @return 用户入口策略状态
     */
    public int getUserMenuPolicy(ComponentName who);

    /**
     * 设置用户切换入口策略，控制Menu中用户切换入口是否显示。
     *
     * @param who admin组件
     * @param flag 设置策略 用户入口策略 1：显示。 2：隐藏。
     * @return 成功/失败
     */
    public boolean setUserMenuPolicy(ComponentName who, int flag);

    /**
     * 获取用户列表。
     *
     * @param who admin组件
     * @return 用户列表
     */
    public List<UserHandle> getSecondaryUsers(ComponentName who);

    /**
     * 判断当前用户是否为临时用户。
     *
     * @param who admin组件
     * @return boolean
     */
    public boolean isEphemeralUser(ComponentName who);

    /**
     * logout user
     *
     * @param who admin组件
     * @return 1:成功 0:无副账户
     */
    public int logoutUser(ComponentName who);

    /**
     * 在用户为userHandle的情况下执行
     * @return 1 表示成功，0：表示未开启secondary user; -1：表示参数错误；-2:表示非多用户模式；-3：表示未获取用户管理权限；-4：表示父用户不能切换到后台；-5：表示用户已经在后台运行
     */
    public int startUserInBackground(ComponentName who, UserHandle userHandle);

    /**
     * 在用户为userHandle的情况下执行
     * @return 1 表示成功，0：表示未开启secondary user; -1：表示参数错误；-2:表示非多用户模式；-3：表示未获取用户管理权限；-4：表示父用户不能停止；-5：表示用户未登录
     */
    public int stopUser(ComponentName who, UserHandle userHandle);
}
