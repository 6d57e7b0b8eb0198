// Stand-in for the Simple Facebook sign-in library (not served by any registry): the app id,
// namespace and permissions used for sign-in, made with its Builder; as no sign-in service is
// reached, nothing reads them.
package com.sromku.simple.fb;

public class SimpleFacebookConfiguration {

    private SimpleFacebookConfiguration() {
    }

    public static class Builder {

        public Builder setAppId(String appId) {
            return this;
        }

        public Builder setNamespace(String namespace) {
            return this;
        }

        public Builder setPermissions(Permission[] permissions) {
            return this;
        }

        public SimpleFacebookConfiguration build() {
            return new SimpleFacebookConfiguration();
        }
    }
}
