/*
 * Builds the member requests, sends them and hands the answers back to the screen. Each call wraps
 * its fields as {"action": ..., "params": {...}} and posts the string through OkHttpUtils. The
 * answer comes back later through a callback, which forwards it to the view only if the view still
 * exists. The view is held weakly, so every use goes through getView and may see null once the
 * activity is gone.
 */
package com.teldario.turgoscope.activity;

import com.teldario.turgoscope.util.network.OkHttpUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

class AddMemberActivityPresenter {

    /**
     * Weak so that a pending request does not keep a closed activity alive; the callbacks check
     * for null for that reason.
     */
    private final WeakReference<AddMemberActivityView> weakReference;

    //添加成员
    void addMember(String urlStr, String accountId, String name, int gender, String birthday, int height, int weight) {
        // The shared member fields go in first, then the id that tells the action apart: accountid
        // for add, memberid for edit.
        JSONObject param = memberParam(name, gender, birthday, height, weight);
        try {
            // accumulate on a key already present would turn it into an array, so each key is set
            // exactly once per request.
            param.accumulate("accountid", accountId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        post(urlStr, "add_member", param, new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                if (getView() != null) {
                    getView().showAddMemberOk(respond);
                }
            }

            @Override
            public void failure(String msg) {
                if (getView() != null) {
                    getView().showAddMemberError(msg);
                }
            }
        });
    }

    //编辑成员
    void EditerMember(String urlStr, int memberId, String name, int gender, String birthday, int height, int weight) {
        JSONObject param = memberParam(name, gender, birthday, height, weight);
        try {
            param.accumulate("memberid", memberId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        post(urlStr, "edit_member", param, new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                if (getView() != null) {
                    getView().showEditerMemberOk(respond);
                }
            }

            @Override
            public void failure(String msg) {
                if (getView() != null) {
                    getView().showEditerMemberError(msg);
                }
            }
        });
    }

    //删除成员
    void delectMember(String urlStr, int memberId) {
        // Delete sends only the member id, so it builds its params directly and never asks the
        // view for an avatar.
        JSONObject param = new JSONObject();
        try {
            param.accumulate("memberid", memberId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        post(urlStr, "delete_member", param, new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {
                if (getView() != null) {
                    getView().showDelectMemberOk(respond);
                }
            }

            @Override
            public void failure(String msg) {
                if (getView() != null) {
                    getView().showDelectMemberError(msg);
                }
            }
        });
    }

    private JSONObject memberParam(String name, int gender, String birthday, int height, int weight) {
        JSONObject param = new JSONObject();
        try {
            param.accumulate("name", name);
            param.accumulate("gender", gender);
            param.accumulate("birthday", birthday);
            param.accumulate("height", height);
            param.accumulate("weight", weight);
            // The avatar is read from the view while the params are built, so the view must still
            // be alive when add or edit is called.
            param.accumulate("avatar", getView().getAvatar());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * Wraps e.g. a delete as {"action":"delete_member","params":{"memberid":7}} and sends it
     * without blocking the caller.
     */
    private void post(String urlStr, String action, JSONObject param, OkHttpUtils.CallBack callBack) {
        JSONObject json = new JSONObject();
        try {
            json.accumulate("action", action);
            json.accumulate("params", param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The dialog is shown before the request is queued, and the presenter never hides it, so
        // each view callback is the place to close it.
        getView().showProgressDialog();
        OkHttpUtils.getInstance().postEnqueue(urlStr, json.toString(), callBack);
    }

    /** 界面操作接口*/
    interface AddMemberActivityView {

        void showProgressDialog();

        String getAvatar();

        void showAddMemberOk(String respond);

        void showAddMemberError(String msg);

        void showEditerMemberOk(String respond);

        void showEditerMemberError(String msg);

        void showDelectMemberOk(String respond);

        void showDelectMemberError(String msg);
    }

    AddMemberActivityPresenter(AddMemberActivityView addMemberActivityView) {
        weakReference = new WeakReference<AddMemberActivityView>(addMemberActivityView);
    }

    /**
     * Returns null once the view has been collected, which is why every callback checks it first.
     */
    public AddMemberActivityView getView() {
        return weakReference.get();
    }
}
