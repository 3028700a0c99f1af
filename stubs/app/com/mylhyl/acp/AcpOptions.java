/*
 * Stands in for the options of the runtime-permission library the app imports, which no package
 * registry serves. It is a small stand-in written from the app's calls: only the permissions are
 * kept; the stand-in shows no dialogs, so their texts are taken and dropped.
 */
package com.mylhyl.acp;

public class AcpOptions {

    private final String[] permissions;

    private AcpOptions(String[] permissions) {
        this.permissions = permissions;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public static class Builder {
        private String[] permissions = new String[0];

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder setDeniedMessage(String deniedMessage) {
            return this;
        }

        public Builder setDeniedCloseBtn(String deniedCloseBtn) {
            return this;
        }

        public Builder setDeniedSettingBtn(String deniedSettingBtn) {
            return this;
        }

        public Builder setRationalMessage(String rationalMessage) {
            return this;
        }

        public Builder setRationalBtn(String rationalBtn) {
            return this;
        }

        public AcpOptions build() {
            return new AcpOptions(permissions);
        }
    }
}
