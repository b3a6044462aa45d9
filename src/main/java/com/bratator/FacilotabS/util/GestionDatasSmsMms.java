/*
 * Imports one SMS or MMS from a file whose base name is a number into an account's mail store.
 * getDatas derives the timestamp and uid from that name, and treats the message as an MMS when a
 * folder with the same base name sits next to the file. getDatasText reads the pipe-separated
 * fields and may move the message to another account matched by the sender's phone. For an MMS,
 * each attachment is moved into the gallery folder and recorded in the database. The message file
 * is then written, and the info row is added. nbImg and nbDoc count the attachments of the latest
 * call.
 */
package com.bratator.FacilotabS.util;

import android.content.Context;

import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.FacilotabS.util.Mail.StructInfoMessage;
import com.bratator.FacilotabS.util.Mail.StructMessage;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionImage;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;
import com.bratator.utils.Storage.ManageDisk;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

public class GestionDatasSmsMms {
    private FacilotabBdd bdd = null;
    private StructAccountMail account = null;
    private File fileSmsMms = null;
    private Context ctx = null;

    private String text = "";
    private int nbImg = 0;
    private int nbDoc = 0;

    public GestionDatasSmsMms(File data, StructAccountMail account, FacilotabBdd bdd, Context ctx) {
        fileSmsMms = data;
        this.account = account;
        this.bdd = bdd;
        this.ctx = ctx;
    }

    public boolean getDatas(StructInfoMessage smsMms) {
        boolean result = false;

        try {
            String name = FilenameUtils.getBaseName(fileSmsMms.getName());
            // A name that is not a number is skipped and gives false. For example, "12345.txt"
            // gives the name "12345", the uid "12345_smsmms" and the timestamp 12345 minus the
            // offset.
            if (GestionString.tryStrToLong(name)) {
                // The counters are reset for each message imported.
                nbImg = 0;
                nbDoc = 0;
                smsMms.setTimeStamp(Long.valueOf(name) - GestionDate.getOffset());
                smsMms.setUid(name + "_smsmms");
                smsMms.setIdAccount(account.getIdAccount());

                String path = fileSmsMms.getParent() + "/" + name + "/";
                File file = new File(path);
                if (file.exists()) {
                    smsMms.setTypeMsg(StructInfoMessage.TMessage.tmMms);
                } else {
                    smsMms.setTypeMsg(StructInfoMessage.TMessage.tmSms);
                }

                // The message must exist before getDatasText, which sets its text and subject.
                smsMms.setMessage(new StructMessage(account.getMailNorm(), ctx));

                getDatasText(smsMms);

                // Only an MMS has attachments to read from the folder with the same base name.
                if (smsMms.isMMs()) {
                    getDatasImgs(smsMms, file);
                }

                // The output path uses mailNorm and the mailbox as they stand after getDatasText,
                // which may have switched them to another account.
                File fileOut = ManageDisk.getFile(ctx, smsMms.getNameFile(),
                        smsMms.getMessage().getMailNorm() + "/" + smsMms.getMailBox() + "/", ManageDisk.TFolder.tfDefault);

                // The info row is added only when the message file was saved; any exception is
                // logged and gives false.
                if (smsMms.getMessage().saveToFile(fileOut, false)) {
                    result = bdd.addMailInfos(smsMms);
                }
            }
        } catch (Exception e) {
            GestionLog.logError("GestionDatasSmsMms.getDatas : " + e.getMessage());
        }

        return result;
    }

    public int getNbImg() {
        return nbImg;
    }

    public int getNbDoc() {
        return nbDoc;
    }

    private void getDatasText(StructInfoMessage smsMms) {

        // Fields by position: 0 is the direction ("1" for inbox, anything else for outbox), 1 the
        // sender, 2 the text, 3 the subject; extra fields are ignored. For example, "1|x|Hi" gives
        // the inbox, sender x, text Hi, and the subject stays empty, later set to "SMS".
        String[] datas = FileHelper.getDatasFile(fileSmsMms, ctx).split(Pattern.quote("|"));

        int i = 0;
        for (String info : datas) {
            switch (i) {
                case 0:
                    if (info.equals("1")) {
                        smsMms.setMailBox(this.account.getFolderInboxName());
                    } else {
                        smsMms.setMailBox(this.account.getFolderOutboxName());
                    }
                    break;
                case 1:
                    smsMms.setSender(info);
                    break;
                case 2:
                    smsMms.getMessage().setText(info);
                    break;
                case 3:
                    smsMms.getMessage().setSubject(info);
                    break;
            }
            i++;
        }

        // Only inbox messages start unread; the check runs before any switch to another account.
        smsMms.setUnseen(smsMms.getMailBox().equals(account.getFolderInboxName()));

        List<Long> list = new ArrayList<>();
        bdd.getIdAccountFromSenderPhone(smsMms, list);

        //Recherche du numéro de téléphone dans la liste des comptes de type sms
        if (list.size() > 0 && list.indexOf(smsMms.getIdAccount()) == -1) {
            for (long id : list) {
                StructAccount account = new StructAccount(ctx, bdd, "", "");
                if (bdd.getAccount(account, id)){
                    smsMms.setIdAccount(account.getIdAccount());
                    smsMms.getMessage().setMailNorm(account.getMailNorm());
                    if (smsMms.getMailBox().equals(this.account.getFolderInboxName())) {
                        smsMms.setMailBox(account.getFolderInboxName());
                    } else {
                        smsMms.setMailBox(account.getFolderOutboxName());
                    }
                    break;
                }
            }
        }

        if (smsMms.getMessage().getSubject().length() == 0) {
            smsMms.getMessage().setSubject(smsMms.isMMs() ? "MMS" : "SMS");
        }
        // The message fields are copied after any switch of account, so they match the info row.
        smsMms.getMessage().setIdAccount(smsMms.getIdAccount());
        smsMms.getMessage().setDate(smsMms.getTimeStamp());
        smsMms.getMessage().setUID(smsMms.getUid());
        smsMms.getMessage().setFolder(smsMms.getMailBox());
        smsMms.getMessage().setFromPhone(smsMms.getSender());
    }

    private void getDatasImgs(StructInfoMessage smsMms, File file) {

        File[] list = file.listFiles();
        if (list.length > 0) {
            for (File fic : list) {
                // Subfolders are skipped; only plain files become attachments.
                if (fic.isFile()) {
                    saveDataImgMms(fic, smsMms);
                }
            }
        }

        // The folder is deleted after its files are moved out; File.delete fails on a folder that
        // still has content.
        file.delete();
    }

    private boolean saveDataImgMms(File file, StructInfoMessage smsMms) {
        boolean result = false;
        try {
            StructDataMessage dataMsg = new StructDataMessage(smsMms.getMessage().getMailNorm(), ctx);
            dataMsg.setFileName(file.getName());
            dataMsg.setUID(smsMms.getMessage().getUID());
            dataMsg.setMailBox(smsMms.getMailBox());
            dataMsg.setDate(smsMms.getMessage().getDate());
            dataMsg.setIdAccount(smsMms.getIdAccount());

            // For an image, its size and content type are read. For any other file, width holds
            // the document's rank among this message's documents, so the second document gets 2.
            // The result is overwritten further down in both cases.
            if (dataMsg.isImage()) {
                GestionImage.InfoImg infos = new GestionImage.InfoImg();
                if (file.exists()) {
                    result = GestionImage.getInfoImg(file.getPath(), infos);
                }
                dataMsg.setWidth(infos.width);
                dataMsg.setHeight(infos.height);
                dataMsg.setContentType(infos.contentType);
                nbImg++;
            } else {
                nbDoc++;
                dataMsg.setWidth(nbDoc);
                result = false;
            }

            // A unique name in the gallery folder for this mailNorm and mailbox avoids overwriting
            // an existing file; the stored file name is that unique one.
            File fileExist = FileHelper.getUniqueFileFromPath(ManageDisk.getPathFile(ctx, null, null, ManageDisk.TFolder.tfGaleryF)
                    + "/" + smsMms.getMessage().getMailNorm() + "/" + smsMms.getMailBox() + "/", file.getName());
            dataMsg.setFileName(fileExist.getName());

            // The attachment is added and the file moved only when the database insert works; the
            // result is that of the move, and a new-file request is sent only after a successful
            // move.
            if (bdd.addImageMail(dataMsg)) {
                smsMms.getMessage().addData(dataMsg);
                result = FileHelper.moveFile(file.getPath(), fileExist.getPath(), false);
                if (result) {
                    FileHelper.sendRequestNewFileAdded(ctx, fileExist);
                }
            }
        } catch (OutOfMemoryError e) {
            GestionLog.logError("GestionDatasSmsMms.saveDataImgMms OutOfMemoryError: " + e.getMessage());
        } catch (Exception e) {
            GestionLog.logError("GestionDatasSmsMms.saveDataImgMms : " + e.getMessage());
        }
        return result;
    }

}
