/*
 * Stands in for the options of the runtime-permission library the app imports, which no package
 * registry serves. It is a small stand-in written from the app's calls: the builder keeps the
 * permissions and the dialog texts; only the permissions are read back.
 */
package com.mylhyl.acp;

public class AcpOptions {

    private final String[] permissions;
    private final String deniedMessage;
    private final String deniedCloseBtn;
    private final String deniedSettingBtn;
    private final String rationalMessage;
    private final String rationalBtn;

    private AcpOptions(Builder b) {
        permissions = b.permissions;
        deniedMessage = b.deniedMessage;
        deniedCloseBtn = b.deniedCloseBtn;
        deniedSettingBtn = b.deniedSettingBtn;
        rationalMessage = b.rationalMessage;
        rationalBtn = b.rationalBtn;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public static class Builder {
        private String[] permissions = new String[0];
        private String deniedMessage;
        private String deniedCloseBtn;
        private String deniedSettingBtn;
        private String rationalMessage;
        private String rationalBtn;

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder setDeniedMessage(String deniedMessage) {
            this.deniedMessage = deniedMessage;
            return this;
        }

        public Builder setDeniedCloseBtn(String deniedCloseBtn) {
            this.deniedCloseBtn = deniedCloseBtn;
            return this;
        }

        public Builder setDeniedSettingBtn(String deniedSettingBtn) {
            this.deniedSettingBtn = deniedSettingBtn;
            return this;
        }

        public Builder setRationalMessage(String rationalMessage) {
            this.rationalMessage = rationalMessage;
            return this;
        }

        public Builder setRationalBtn(String rationalBtn) {
            this.rationalBtn = rationalBtn;
            return this;
        }

        public AcpOptions build() {
            return new AcpOptions(this);
        }
    }
}
