/*
 * Stand-in for org.apache.neethi.builders.xml.RsaDecoder, an outside class that the served Apache Neethi
 * jar does not contain (the name only borrows Neethi's package). UpgradeManagerImpl#parseUpgradeZip calls
 * its stampVerify to check the signature stamp of a CORE upgrade package against the certificate name
 * registered in this installation: a licence check. The check stays in force: no key is held here, so
 * no stamp verifies and every CORE package is refused (the caller then reports "请使用您的证书授权的平台升级包").
 */
package org.apache.neethi.builders.xml;

/**
 * Upgrade-package stamp check. It holds no key and accepts no stamp.
 */
public class RsaDecoder {

    private RsaDecoder() {
    }

    /**
     * Checks the signature stamp of an upgrade package.
     *
     * @param packageContext the package description (upgrade.json) carrying the stamp
     * @param name           the certificate name of this installation
     * @return always false: the package is refused
     */
    public static boolean stampVerify(String packageContext, String name) {
        return false;
    }
}
