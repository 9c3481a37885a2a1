package io.pelvilin.equation;

import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.user.UserKey;
import java.util.HashSet;
import java.util.Set;

public class GroupService {

    private final EquationManager equationManager;

    public GroupService(EquationManager equationManager) {
        this.equationManager = equationManager;
    }

    public Set<UserKey> getOtherGroupUsers(GroupRecord group) {
        Set<UserKey> answer = new HashSet<>(group.members());
        answer.remove(equationManager.getAccount().getUser().key());
        return answer;
    }
}
