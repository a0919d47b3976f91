package com.gi.vpt;

public final class R {
  private R() {}

  public static final class color {
    public static final int Gray1=0x7f050000;
    public static final int Gray2=0x7f050001;
    public static final int colour1=0x7f05002d;
    public static final int colour2=0x7f05002e;
    public static final int colour3=0x7f05002f;
    public static final int colour4=0x7f050030;
    public static final int colour5=0x7f050031;
    public static final int colourBack=0x7f050032;
    public static final int colourGreen=0x7f050033;
    public static final int colourRed=0x7f050034;

    private color() {}
  }

  public static final class drawable {
    public static final int custom_button_1=0x7f070057;
    public static final int ic_launcher_background=0x7f07005e;
    public static final int nophoto=0x7f07005f;
    public static final int vpt_logo=0x7f070070;
    public static final int vpt_logo_1=0x7f070071;

    private drawable() {}
  }

  public static final class id {
    public static final int VPTReportImage1=0x7f080006;
    public static final int VPTReportImage2=0x7f080007;
    public static final int VPTReportImage3=0x7f080008;
    public static final int VPTReportImage4=0x7f080009;
    public static final int btnCloseResult=0x7f080045;
    public static final int btnSURL=0x7f080046;
    public static final int btnShareVPT=0x7f080047;
    public static final int btnVPTCancel=0x7f080048;
    public static final int btnVPTCreateTicket=0x7f080049;
    public static final int btnVPTRUploadTickets=0x7f08004a;
    public static final int btnVPTRestartGPS=0x7f08004b;
    public static final int btnVPTTakePhoto=0x7f08004c;
    public static final int btnVPTType=0x7f08004d;
    public static final int details_alert=0x7f08005a;
    public static final int logosmall=0x7f080072;
    public static final int progressBar_cyclic=0x7f08007f;
    public static final int rowARButtons=0x7f080086;
    public static final int rowARGPSInfo=0x7f080087;
    public static final int rowARTop=0x7f080088;
    public static final int rowARTop1=0x7f080089;
    public static final int rowVPTPhoto1=0x7f08008a;
    public static final int rowVPTPhoto3=0x7f08008b;
    public static final int rowVPTProgress=0x7f08008c;
    public static final int rowVPTType=0x7f08008d;
    public static final int tvAR1Heading=0x7f0800c1;
    public static final int tvAR2EnterRegNoHeading=0x7f0800c2;
    public static final int tvAR2EnterReportHeading=0x7f0800c3;
    public static final int tvAR3GPS=0x7f0800c4;
    public static final int tvAR5Info=0x7f0800c5;
    public static final int tvPBInfo=0x7f0800c6;
    public static final int tvResultHeading=0x7f0800c7;
    public static final int tvUploadInfo=0x7f0800c8;
    public static final int tvVPTComments=0x7f0800c9;
    public static final int tvVPTEnterTicketType=0x7f0800ca;
    public static final int tvVPTRegistrationNo=0x7f0800cb;
    public static final int tvVPTSpacer1=0x7f0800cc;
    public static final int tvVPTSpacer2=0x7f0800cd;
    public static final int tvVPTSpacer3=0x7f0800ce;
    public static final int tvVPTTType=0x7f0800cf;
    public static final int tvVPTTopMargin=0x7f0800d0;
    public static final int tvVPTUpload_Result1=0x7f0800d1;
    public static final int tvVPTUpload_Result2=0x7f0800d2;

    private id() {}
  }

  public static final class layout {
    public static final int addticket=0x7f0b001c;
    public static final int main=0x7f0b0020;
    public static final int share_alert_dialog=0x7f0b002a;

    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_launcher=0x7f0c0000;
    public static final int ic_launcher_foreground=0x7f0c0001;
    public static final int ic_launcher_round=0x7f0c0002;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name=0x7f0d001c;
    public static final int hello=0x7f0d0024;

    private string() {}
  }

  public static final class xml {
    public static final int backup_descriptor=0x7f100000;
    public static final int provider_paths=0x7f100001;

    private xml() {}
  }
}
