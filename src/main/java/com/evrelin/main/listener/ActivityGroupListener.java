package com.evrelin.main.listener;
import com.evrelin.core.entity.PTTGroup;

/**
 * The service asks the screen to activate a group.
 */
public interface ActivityGroupListener {
    void onNeedActivityGroup(PTTGroup group);
}
