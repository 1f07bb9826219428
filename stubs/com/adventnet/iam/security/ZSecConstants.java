// Stand-in for the security filter framework's constants; SdpSecurityProvider imports the class and uses none of them.
package com.adventnet.iam.security;

public class ZSecConstants {
}
