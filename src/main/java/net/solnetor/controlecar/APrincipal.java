/*
 * Drives a remote car over a Bluetooth RFCOMM link from this single screen. onCreate loads the
 * default shared preferences and, through isAtivar, the Bluetooth adapter, then picks the paired
 * device whose address is stored under "NynoBlue"; SetAparelho needs both of these to be set
 * first. The Bluetooth menu item toggles the link through Conectar, which shares ClienteBT,
 * pcEnvia and btconectado with enviar. Pressing and releasing the direction buttons, or clicking
 * the three toggles, sends one-character commands read from preferences. A background thread shows
 * any text that comes back.
 */
package net.solnetor.controlecar;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class APrincipal extends AppCompatActivity {

    //carregando menu opção do configuração no Cêlular
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        super.onCreateOptionsMenu(menu);
        MenuInflater mp=getMenuInflater();
        mp.inflate(R.menu.mprincipal,menu);
        return true;
    }

    //tratando o click dos botões do menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Returning false for an unrecognised item lets the framework handle it.
        boolean Retornar_Verdadeiro=true;
        if(item.getItemId()==R.id.mconfig){
            Intent im=new Intent(APrincipal.this, Configuracao.class);
            startActivity(im);
        }else if(item.getItemId()==R.id.minfo){
            Intent il=new Intent(APrincipal.this, informacao.class);
            startActivity(il);
        } else if (item.getItemId()==R.id.mBlue){
            // se esta conectado desconecta entao
            Conectar();
            // The icon is chosen after Conectar, so it shows the state the toggle ended in.
            if (btconectado){
                item.setIcon(R.drawable.ic_blue_on);
            }else{
                item.setIcon(R.drawable.ic_blue_off);
            }
        } else {
            Retornar_Verdadeiro=false;
        }
        return Retornar_Verdadeiro;
    }

    //recuperando a preferência do usuário
    SharedPreferences conf;

    //intância ao bluetooth
    private BluetoothAdapter adapter;
    /**
     * Request code passed to startActivityForResult when asking the user to switch Bluetooth on.
     */
    final int BLUE_ATIVO=1;

    //aparelhos pareados
    private Set<BluetoothDevice> pareados;

    //variavel para o botões online
    Button btnGo, btnRe, btnLD, btnLE, btnAl, btnFa, btnMi;
    TextView txtResp;

    //dados do bluetooth
    private BluetoothDevice devicecfg=null;
    public BluetoothServerSocket serverSocket=null;
    public BluetoothSocket ClienteBT;  //conexão com BT
    /**
     * True only after connect() succeeds; enviar, the menu icon and the button states all depend
     * on it.
     */
    private boolean btconectado=false;

    public InputStream pcRecebe=null; //recebe entrada do BT
    public OutputStream pcEnvia=null;
    /**
     * Fixed service UUID used to open the RFCOMM socket to the paired device.
     */
    public UUID MY_UUID=UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    //mensagem no logcat
    private void Msg(String m) {
        Log.e("NynoNet",m);
    }

    //quando a activity tornar a ser mostrada
    @Override
    protected void onResume() {

        super.onResume();
        // isAtivar runs again here and re-reads the adapter in case Bluetooth was switched off
        // while the screen was hidden.
        if(isAtivar()){
            Log.i("NynoNet", "BT Conectado!");
        }else{
            Log.i("NynoNet", "BT Desconectado!");
        }

        //pegando as preferências do usuário
        SetAparelho(conf.getString("NynoBlue",""));
    }

    //fechando a conexão quando a activity termina
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            // If no connection was ever attempted, ClienteBT is null and the resulting exception
            // is ignored along with any close failure.
            ClienteBT.close();
        }catch(Exception e){}
    }

    //carregando a activity Principal do BT
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aprincipal);

        //pegando as preferências do usuário
        conf=PreferenceManager.getDefaultSharedPreferences(this);

        //xml-java
        btnGo=(Button)findViewById(R.id.btn_f);
        btnRe=(Button)findViewById(R.id.btn_b);
        btnLD=(Button)findViewById(R.id.btn_d);
        btnLE=(Button)findViewById(R.id.btn_e);

        btnFa=(Button)findViewById(R.id.checkFarol);
        btnMi=(Button)findViewById(R.id.checkFarolMilha);
        btnAl=(Button)findViewById(R.id.checkAlerta);

        txtResp=(TextView)findViewById(R.id.MsgTexto);


        //botões desativados até conectar
        controlebotoes(false);

        // Sets the adapter field; it must run before SetAparelho, which calls getBondedDevices on
        // it.
        if (isAtivar()){
            Log.i("NynoNet","BT Conectado!");
        }else{
            Log.i("NynoNet","BT Desconectado!");
        }

        //botão top frente
        btnGo.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Pressing sends the move command and releasing (or a gesture the system cancels)
                // sends stop, so the car moves only while the button is held.
                if(event.getAction()== MotionEvent.ACTION_UP || event.getAction()== MotionEvent.ACTION_CANCEL){
                    //parar
                    enviar(conf.getString("cfgStop", "N"));
                }
                if(event.getAction()== MotionEvent.ACTION_DOWN){
                    //frente
                    enviar(conf.getString("cfgGo", "F"));
                }

                // Returning false leaves the event unconsumed, so the button still runs its own
                // pressed-state handling.
                return false;
            }
        });

        //botão top trás
        btnRe.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction()== MotionEvent.ACTION_UP || event.getAction()== MotionEvent.ACTION_CANCEL){
                    //parar
                    enviar(conf.getString("cfgStop", "N"));
                }
                if(event.getAction()== MotionEvent.ACTION_DOWN){
                    //trás
                    enviar(conf.getString("cfgRe", "B"));
                }

                return false;
            }
        });

        //botão topo direito
        btnLD.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Releasing a steering button sends the centre command rather than stop, so the
                // car keeps driving straight.
                if(event.getAction()== MotionEvent.ACTION_UP || event.getAction()== MotionEvent.ACTION_CANCEL){
                    //centro
                    enviar(conf.getString("cfgCentro", "C"));
                }
                if(event.getAction()== MotionEvent.ACTION_DOWN){
                    //direita
                    enviar(conf.getString("cfgLD", "D"));
                }

                return false;
            }
        });

        //botão topo esquerdo
        btnLE.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction()== MotionEvent.ACTION_UP || event.getAction()== MotionEvent.ACTION_CANCEL){
                    //centro
                    enviar(conf.getString("cfgCentro", "C"));
                }
                if(event.getAction()== MotionEvent.ACTION_DOWN){
                    //esquerda
                    enviar(conf.getString("cfgLE", "E"));
                }

                return false;
            }
        });
        //pega o aparelho pareado da lista
        SetAparelho(conf.getString("NynoBlue", ""));
    }

    //Preparar e ativa o bluetooth
    public boolean isAtivar() {
        // Both branches set true, so callers get true even when the user has only been asked to
        // enable Bluetooth.
        boolean rsp=true;

        adapter= BluetoothAdapter.getDefaultAdapter();

        if(adapter.isEnabled()){
            rsp=true;
        }else{
            // Shows the system prompt asking the user to enable Bluetooth; the answer arrives
            // later and does not change this result.
            Intent intent=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent,BLUE_ATIVO);
            rsp=true;
        }

        return rsp;
    }

    //desativa o bluetooth
    public boolean isDesativar() {
        boolean rsp=false;

        try{
            if(adapter.isEnabled()){
                // Switches the radio off only when it is on; an exception from the adapter makes
                // the method return false.
                adapter.disable();
                Msg("Bluetooth Desativado!");
            }
            rsp=true;
        }catch(Exception w){
            rsp=false;
        }

        return rsp;
    }

    //pegando o dispositivo pareado com o endereço configurado
    public void SetAparelho(String sMac){

        // Only devices that are already paired are searched, so the configured car must be paired
        // in system settings first.
        pareados=adapter.getBondedDevices();

        // The device and the message are reset first, so they stay cleared when no paired address
        // matches.
        devicecfg=null;
        txtResp.setText(R.string.msg_cfg);
        //se existir algum aparelho
        if(pareados.size()>0){
            for(BluetoothDevice bt:pareados){
                // Exact, case-sensitive match against the address saved in preferences.
                if(bt.getAddress().equals(sMac)){
                    devicecfg=bt;
                    txtResp.setText("Conectar em " + bt.getName());
                }
            }

        }

    }

    //rotina para conectar
    public void Conectar(){

        //se devicecfg
        if(devicecfg!=null){
            //se não estiver conectado
            if(btconectado==false){
                try{
                    Msg("My UUID conectar em "+devicecfg.getName());
                    // Only creates the socket; no link exists until connect() returns.
                    ClienteBT=devicecfg.createInsecureRfcommSocketToServiceRecord(MY_UUID);//pedindo para conectar
                    Msg("Conectado com "+devicecfg.getName());
                    txtResp.setText("Conectado com "+devicecfg.getName());
                    // Blocks the calling (UI) thread until the link is made or an IOException is
                    // thrown.
                    ClienteBT.connect();
                    btconectado=true;

                }catch(IOException e){
                    Msg("Falha no conectar com "+ devicecfg.getName());
                    txtResp.setText("Falha ao conectar com "+ devicecfg.getName());
                    Msg(e.getMessage());
                    btconectado=false;
                    //fecha o socket que não conectou
                    try{
                        // The socket that failed is closed so the next attempt starts from a new
                        // one.
                        ClienteBT.close();
                    }catch(Exception c){}
                }
            }else{
                // Already connected: this call acts as a disconnect and closes the socket.
                try {
                    ClienteBT.close();
                    txtResp.setText("Reconectar com "+ devicecfg.getName());
                    Msg("Desconectado de "+devicecfg.getName());
                    btconectado=false;
                }catch(Exception e){}
            }
            // The control buttons are enabled only while a link is up.
            controlebotoes(btconectado);
            // Takes the streams from the current socket; any exception is ignored and leaves the
            // previous streams in place.
            comunicando();
            if(btconectado){
                // The reader thread starts only after a successful connect; each reconnect starts
                // a new one.
                receber();
            }
        }

    }
    //recuperando canal de comunicação
    public void comunicando(){
        try{
            pcEnvia=ClienteBT.getOutputStream();
            pcRecebe=ClienteBT.getInputStream();
        }catch(Exception e){}
    }

    //rotina para enviar texto de comando
    public void enviar(String msg){
        //se o bluetooth estiver conectado
        if(btconectado){
            try{
                // Encodes with the platform default charset and writes the command bytes straight
                // to the socket.
                pcEnvia.write(msg.getBytes());
            }catch(IOException e){
                //a conexão caiu: desconecta como o menu faz
                Conectar();
                // Rebuilds the options menu so the Bluetooth item is recreated after the
                // disconnect.
                supportInvalidateOptionsMenu();
            }
        }else{
            Toast.makeText(this, "Bluetooth não está ativo!",Toast.LENGTH_SHORT).show();
        }
    }

    //mostra na tela o que for recebido pelo BT
    public void receber(){

        Thread leitura=new Thread(new Runnable() {
            @Override
            public void run() {

                // One read returns at most 1024 bytes, so a longer reply can be shown in pieces.
                byte[] buffer=new byte[1024];
                try {

                    // The loop ends only through the catch: a closed socket makes read throw, and
                    // end of stream returns -1, which makes new String throw.
                    while(true){
                        // Only the bytes this read returned are shown.
                        final String txt=new String(buffer,0,pcRecebe.read(buffer));

                        // TextView updates are posted to the main thread because views may only be
                        // changed there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txtResp.setText(txt);
                            }
                        });
                    }
                }catch(Exception e){}
            }
        });
        leitura.start();
    }

    //controle dos botões
    private void controlebotoes(boolean a){
        // Enables or disables all seven controls together.
        btnGo.setEnabled(a);
        btnRe.setEnabled(a);
        btnLD.setEnabled(a);
        btnLE.setEnabled(a);
        btnFa.setEnabled(a);
        btnMi.setEnabled(a);
        btnAl.setEnabled(a);
    }

    /**
     * Click handler for the three toggles: the command is picked by view id, and any other id
     * leaves cmd empty so nothing is sent.
     */
    public void enviacmd(View view){
        String cmd="";
        if(view.getId()== R.id.checkFarol){
            cmd=conf.getString("cfgFa","O");
        }
        if(view.getId()== R.id.checkFarolMilha){
            cmd=conf.getString("cfgMi","M");
        }
        if(view.getId()== R.id.checkAlerta){
            cmd=conf.getString("cfgAl","A");
        }

        //enviado o comando
        if(cmd.length()>0){
            // Goes through enviar, so a toast is shown when there is no link.
            enviar(cmd);
        }
    }
}
