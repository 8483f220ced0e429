// Stand-in for Crashlytics' Answers, which no registry here serves: it came only from Fabric's
// own repository, now closed. The app only creates one to hand to Crashlytics.Builder.
package com.crashlytics.android.answers;

public class Answers {

    public Answers() {
    }

    @Override
    public String toString() {
        return "Answers";
    }
}
