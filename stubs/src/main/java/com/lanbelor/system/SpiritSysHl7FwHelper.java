/*
 * Stand-in for the maker's absent framework class com.lanbelor.system.SpiritSysHl7FwHelper: decides
 * whether a forward thread group is split per patient domain, and names the group of one domain.
 * The split groups are listed (comma separated) in the setting forward.perDomainThreadGroups; the
 * group of a domain is "<group>_<domain id>".
 */
package com.lanbelor.system;

import com.tmed.archive.log.ArchiveLogMessage;
import java.util.Arrays;

public class SpiritSysHl7FwHelper {

    public static boolean isForwardThreadGrForDomID(String threadGroup, ArchiveLogMessage log) {
        String groups = StandInSettings.get("forward.perDomainThreadGroups", "");
        boolean perDomain = threadGroup != null
                && Arrays.stream(groups.split(",")).map(String::trim).anyMatch(threadGroup::equals);
        log.addFine("forward thread group '" + threadGroup + "' per domain: " + perDomain);
        return perDomain;
    }

    public String getForwardThreadGrForDomID(String threadGroup, String domainId, ArchiveLogMessage log) {
        String group = threadGroup + "_" + domainId;
        log.addInfo("forward thread group for domain '" + domainId + "': " + group);
        return group;
    }
}
