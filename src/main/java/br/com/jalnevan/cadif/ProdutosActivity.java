/*
 * Shows the products that match a category-type-finish filter and a keyword, both taken from the
 * launching intent. ProdutosDAO supplies both the window title and the rows, and ProdutosAdapter
 * renders the rows. A top navigator and a bottom navigation bar slide in on creation and are
 * re-opened by any touch on the list or the root layout. Tapping a row opens ProdutoActivity with
 * the same filter extras plus the product code, and an empty result shows a dialog that closes the
 * screen. Options menu items route through Utils, and screen start and stop are reported to
 * EasyTracker.
 */
package br.com.jalnevan.cadif;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

public class ProdutosActivity extends Activity {
	/**
	 * Static, so shared by every instance of this screen and reachable from other classes without
	 * a reference.
	 */
	public static int codProdutoSelecionado;
	private String palavraChave;
	private String titulo;
	private  String categoria;
	private  String tipo;
	private  String acabamento;
	public static int codClienteSelecionado;
	public static int codOpcaoSelecionada = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Bundle extras;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_produtos);

		extras = getIntent().getExtras();
		
		Navegador navegador1 = (Navegador) findViewById(R.id.navegador1);
		RelativeLayout lNavegacao = (RelativeLayout)findViewById(R.id.lNavegacao);
				
		// The launching intent must carry extras, since getExtras() is dereferenced here and below
		// without a check.
		palavraChave = extras.getString("palavraChave"); 
		
		// Expects three dash-separated codes: "3-12-5" gives categoria "3", tipo "12", acabamento
		// "5". A value with fewer than three parts throws ArrayIndexOutOfBoundsException.
		if (extras.getString("parametros") != null){
			String[] parametros = extras.getString("parametros").split("-");

			categoria  = parametros[0];
			tipo       = parametros[1];
			acabamento = parametros[2];			
		}
		else {
			// Without "parametros", all three filter fields reach the DAO as "0".
			categoria  = "0";
			tipo       = "0";
			acabamento = "0";			
		}
		
			
		// Each bar gets its own open and close animation pair, and the open is played at once so
		// the bars slide in when the screen appears.
		AnimationViews av1 = new AnimationViews(this);
		av1.setView(navegador1);
		av1.setAnimationOpen(AnimationUtils.loadAnimation(this, R.anim.from_top_animation));
		av1.setAnimationClose(AnimationUtils.loadAnimation(this, R.anim.to_top_animation));
		av1.startAnimationOpen();
		  
		AnimationViews av2 = new AnimationViews(this);
		av2.setView(lNavegacao);
		av2.setAnimationOpen(AnimationUtils.loadAnimation(this, R.anim.from_bottom_animation));
		av2.setAnimationClose(AnimationUtils.loadAnimation(this, R.anim.to_bottom_animation));
		av2.startAnimationOpen();
		
		ProdutosDAO dao = new ProdutosDAO(this);
		final ListView listView = (ListView) findViewById(R.id.listSubItens);
		
		// The DAO title replaces the default activity title only when it is neither null nor
		// empty.
		titulo = dao.getActivityTitle(categoria, tipo, acabamento, palavraChave);			
		if (titulo != null && !titulo.equals(""))
			setTitle(titulo);
		
		ListAdapter ad = new ProdutosAdapter(this, dao.lista(categoria, tipo, acabamento, palavraChave));
		listView.setAdapter( ad );
		
		// The count is read after setAdapter, so it equals the size of the DAO list. When it is
		// zero, the dialog's OK finishes the activity rather than leaving an empty screen open.
		if (listView.getCount() == 0) {
			Mensagens msg = new Mensagens(this);
			String mensagem = "Nenhum produto encontrado através da opção selecionada!\n\nTente outra opção.";
			msg.MsgOKListener("Mensagem", mensagem, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick (AdapterView ad, View v, int position, long id){
				ProdutosVO produto = (ProdutosVO) listView.getItemAtPosition(position);
				Intent intent = new Intent(ProdutosActivity.this, ProdutoActivity.class);
				intent.putExtra("cod", produto.getCod() );
				// Forwards the raw "parametros" string, possibly null, so ProdutoActivity receives
				// exactly the filter this list was built from.
				intent.putExtra("parametros", extras.getString("parametros") );
				intent.putExtra("palavraChave", palavraChave );
				intent.putExtra("titulo", titulo );
				intent.putExtra("relacionado", "");
				
				startActivity(intent);
			}
		});
	
		
		// Returning false leaves the event unconsumed, so scrolling and item clicks still work
		// while the bars are re-opened.
		listView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				av1.startAnimationOpen();
				av2.startAnimationOpen();
			  	return false;
			}
		});
		
		ImageView imgVoltar = (ImageView)findViewById(R.id.imgVoltar);		
		imgVoltar.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v){
	        	 finish();
	         }
		});
		
		TextView txtRegistros = (TextView)findViewById(R.id.txtRegistros);
		// Same count as checked above, shown as e.g. "12 produtos encontrados".
		String qtdeRegistros = String.valueOf(listView.getCount());
		txtRegistros.setText(qtdeRegistros + " produtos encontrados");
		
				
		ImageView imgProdutos = (ImageView)findViewById(R.id.imgProdutos);		
		imgProdutos.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v){
	        	 Intent intent = new Intent(ProdutosActivity.this, GeraMenu.class);
				 startActivity(intent);
				 // The same slide-in animation is passed as both the enter and the exit
				 // transition.
				 overridePendingTransition(R.anim.slide_in_left , R.anim.slide_in_left);
	         }
		});
		
		RelativeLayout relativeLayout1 = (RelativeLayout)findViewById(R.id.RelativeLayout1);
		relativeLayout1.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				av1.startAnimationOpen();
				av2.startAnimationOpen();
			  	return false;
			}
		});
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.produtos, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId()) {
			case R.id.item_inicio:
				Utils.goInicio(this);
				break;
			case R.id.item_menu_produtos:
				Utils.goMenuProdutos(this);
				break;
			case R.id.item_pedidos:
				Utils.goPedidos(this);
				break;
			case R.id.item_cadastro_clientes:
				Utils.goCadastroClientes(this);
				break;
			case R.id.item_meu_cadastro:
				Utils.goMeuCadastro(this);
				break;
			case R.id.item_cadastro_produtos:
				Utils.goCadastroProdutos(this);
				break;
			default:
				break;
		}
		
		// Every branch falls through to super, so the return value always comes from Activity.
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Reacts only to request code 1 finishing with RESULT_OK. ComprarActivity opens with acao
		// 1 only if Comprar reports clients; otherwise nothing happens.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			Comprar comprar = new Comprar(this);
			
			if (comprar.haClientes()) {
				Intent intent = new Intent(this,  ComprarActivity.class);		
				intent.putExtra("acao", 1);
				startActivity(intent);
			}
		}
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Paired with activityStop in onStop so the tracker sees each visible period of the
	    // screen.
	    EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
}
