package io.pelvilin.equation;

import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.thread.ThreadKey;

public class ThreadService {

    private final EquationManager equationManager;

    public ThreadService(EquationManager equationManager) {
        this.equationManager = equationManager;
    }

    public MessageDbRecord getCurrentRoot(ThreadKey threadKey) {
        return equationManager.getSqliteStorageBean().getMessageData().findByKey(new MessageKey(threadKey.id()));
    }
}
