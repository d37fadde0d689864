/*
 * Shows the product catalogue as a searchable list beside a detail panel for one product, read
 * from ProdutosDAO. Tapping a row, or resuming the activity, reloads the panel through
 * preencherDados, which scales the image and then calls calcularValores to derive the resale price
 * or the profit margin from the product's pricing type. The buttons open the price-editing
 * screens, passing the current product code to the single-product one. A static changed flag is
 * cleared on create and checked on stop, where it records a price change and, when online, starts
 * the price-sending service.
 */
package br.com.jalnevan.cadif;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.text.NumberFormat;
import java.util.Locale;

public class CadProdutosActivity extends Activity 
{
	ListView lvProdutos;
	EditText edtSearch;
	ProdutosDAO dao;
	ListAdapter ad;
	int textlength = 0;
	int codProduto;
	/**
	 * Static, so it is shared by every instance of this activity and can be set through
	 * setAlterado without an instance; onStop reads it.
	 */
	private static boolean alterado;
	
	EditText edtPrecoRevenda;
	EditText edtPercentualLucro;
	
	ProdutosVO produtoSelecionado;
	
	TextView tvPrecificacao;
	TextView tvPrecoRevenda;
	TextView tvPercentualLucro;
	
	Spinner spPrecificacao;
	
	int corPrecoRevenda;
	int corPercentualLucro;
	
	Button btSalvar;
	Button btCancelar;
	LinearLayout lSalvar;
	
	private ImageView imgProduto;
	/**
	 * Kept so each preencherDados can restore the unscaled size before the image is measured
	 * again; without this, the density factor would compound on every product shown.
	 */
	private ViewGroup.LayoutParams originalImageParams;
	private double density;
	
	Navegador navegador1;
	AnimationViews av1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cad_produtos);	
		// Clears any change flagged earlier, so onStop only reacts to changes made after this
		// screen opened.
		setAlterado(false);
		
		density = Utils.getDensity(this);
		
		imgProduto = (ImageView) findViewById(R.id.imgProduto2);
		originalImageParams = imgProduto.getLayoutParams();
		
		dao = new ProdutosDAO(this);
		lvProdutos = (ListView) findViewById(R.id.lvProdutos);
		// The list must be filled before its count is checked below.
		filtrar("");
		// Before the first product update the catalogue is empty: there is nothing to price yet
		if(lvProdutos.getCount()==0)
		{
			Toast.makeText(this, "Nenhum produto cadastrado! Faça a atualização de produtos.", Toast.LENGTH_LONG).show();
			// finish does not stop this method, so the return is needed to skip the setup that
			// follows.
			finish();
			return;
		}
		// Takes the first listed product as the initial selection.
		produtoSelecionado = dao.getProdutoByCod(((ProdutosVO)lvProdutos.getItemAtPosition(0)).getCod());
		
		lvProdutos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> ad, View v, final int position, long id) 
			{
				((ScrollView)findViewById(R.id.svProduto)).pageScroll(ScrollView.FOCUS_UP);
				preencherDados(((ProdutosVO)lvProdutos.getItemAtPosition(position)).getCod());
			}
		});
		
		edtSearch = (EditText) findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(new TextWatcher() 
        {
        	@Override
        	public void onTextChanged(CharSequence s, int start, int before, int count) 
        	{         	
        		textlength = edtSearch.getText().length();
        		// Each keystroke runs a new DAO query and replaces the whole adapter.
        		filtrar(edtSearch.getText().toString());
        	}         

        	@Override
        	public void beforeTextChanged(CharSequence s, int start, int count, int after) 
        	{
        	} 

        	@Override
        	public void afterTextChanged(Editable s) 
        	{
        	} 
        });
        
        ImageView imgVoltar = (ImageView) findViewById(R.id.imgVoltar);
        imgVoltar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
        
        ImageView imgProdutos = (ImageView) findViewById(R.id.imgProdutos);
        imgProdutos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent it = new Intent(CadProdutosActivity.this,GeraMenu.class);
				startActivity(it);
				overridePendingTransition(R.anim.slide_in_left,R.anim.slide_in_left);
			}
		});
        
        tvPrecoRevenda = (TextView) findViewById(R.id.tvPrecoRevenda2);
        tvPercentualLucro = (TextView) findViewById(R.id.tvPercentualLucro2);
		
		// The default colours are saved so calcularValores can restore whichever field is no
		// longer highlighted.
		corPrecoRevenda = tvPrecoRevenda.getTextColors().getDefaultColor();
        corPercentualLucro = tvPercentualLucro.getTextColors().getDefaultColor();
        
        navegador1 = (Navegador) findViewById(R.id.navegador1);
        av1 = new AnimationViews(this);
        av1.setView(navegador1);
        av1.setAnimationOpen(AnimationUtils.loadAnimation(this, R.anim.from_top_animation));
        av1.setAnimationClose(AnimationUtils.loadAnimation(this, R.anim.to_top_animation));
        av1.startAnimationOpen();
	}
	
	public static void setAlterado(boolean isAlterado)
	{
		alterado = isAlterado;
	}
	
	public static boolean isAlterado()
	{
		return alterado;
	}
	
	 /**
	  * Every touch on the screen replays the navigator's opening animation before normal dispatch.
	  */
	 public boolean dispatchTouchEvent(MotionEvent evt) 
	 {
        av1.startAnimationOpen();
        return super.dispatchTouchEvent(evt);
	 }
	
	@Override
	public void onResume() 
	{
	    super.onResume();
	    // Re-reads the selected product from the DAO each time the activity comes back to the
	    // foreground, so values changed while it was paused are displayed.
	    preencherDados(produtoSelecionado.getCod());
	}
	
	private void calcularValores()
	{
		double precoAtacado = produtoSelecionado.getPrecoAtac();
		double precoRevenda = produtoSelecionado.getPrecoRevenda();
		double percLucro = produtoSelecionado.getPercentualLucro();
		// Resale price from wholesale plus margin: wholesale 10.00 and 25% give 10 + 0.1 * 25 =
		// 12.50.
		double novoPreco = precoAtacado + (precoAtacado / 100) * percLucro;
		// Margin from the stored resale price: resale 15.00 over wholesale 10.00 gives (5 / 10) *
		// 100 = 50. A zero wholesale price makes this double division give Infinity or NaN.
		double novoPerc = ((precoRevenda - precoAtacado) / precoAtacado) * 100;
		
		// Currency in Brazilian format for prices; nf2 prints the percentage with at most two
		// decimals.
		NumberFormat nf = NumberFormat.getCurrencyInstance(new Locale("pt","BR"));
		NumberFormat nf2 = NumberFormat.getInstance(new Locale("pt","BR"));
		nf2.setMaximumFractionDigits(2);
				
		// Type 1 (manual) highlights the stored resale price and shows the derived margin; type 2
		// (automatic) highlights the stored margin and shows the derived price. For any other type
		// both fields keep their previous text.
		switch(produtoSelecionado.getTipoPrecificacao())
		{
			case 1:
				tvPercentualLucro.setText(nf2.format(novoPerc) + "%");
				tvPrecoRevenda.setText(nf.format(precoRevenda));
				tvPrecoRevenda.setTextColor(Color.RED);
				tvPrecoRevenda.setTypeface(null,Typeface.BOLD);
				tvPercentualLucro.setTextColor(corPercentualLucro);
				tvPercentualLucro.setTypeface(null,Typeface.NORMAL);
				break;
			case 2:
				tvPercentualLucro.setText(nf2.format(percLucro) + "%");
				tvPrecoRevenda.setText(nf.format(novoPreco));
				tvPercentualLucro.setTextColor(Color.RED);
				tvPercentualLucro.setTypeface(null,Typeface.BOLD);
				tvPrecoRevenda.setTextColor(corPrecoRevenda);		
				tvPrecoRevenda.setTypeface(null,Typeface.NORMAL);
				break;
		}
	}
	
	private void preencherDados(int cod)
	{
		// Remembered so alterar_Click can pass the shown product to the editing screen.
		codProduto = cod;
		
		ProdutosDAO dao = new ProdutosDAO(this);
		produtoSelecionado = dao.getProdutoByCod(cod);
		
		TextView tvCodigo = (TextView) findViewById(R.id.tvCodigo);
		TextView tvUnidade = (TextView) findViewById(R.id.tvUnidade);
		TextView tvPrecoAtacado = (TextView) findViewById(R.id.tvPrecoAtacado);
		TextView tvDescricao = (TextView) findViewById(R.id.tvDescricao);
		TextView tvDescricaoResumida = (TextView) findViewById(R.id.tvDescricaoResumida);
		TextView tvDimensoes = (TextView) findViewById(R.id.tvDimensoes);
		TextView tvTitleDimensoes = (TextView) findViewById(R.id.tvTitleDimensoes);
		tvPrecificacao = (TextView) findViewById(R.id.tvPrecificacao);
	
		tvCodigo.setText(produtoSelecionado.getCodigo());
		tvUnidade.setText(produtoSelecionado.getUnidade());
		
		NumberFormat nf = NumberFormat.getCurrencyInstance(new Locale("pt","BR"));
		tvPrecoAtacado.setText(nf.format(produtoSelecionado.getPrecoAtac()));
		
		tvDescricao.setText(Html.fromHtml(produtoSelecionado.getDescricao()));
		tvDescricaoResumida.setText(Html.fromHtml(produtoSelecionado.getDescricaoResumida()));
		tvDimensoes.setText(Html.fromHtml(produtoSelecionado.getDimensoes()));
		
		switch(produtoSelecionado.getTipoPrecificacao())
		{
			case 1:
				tvPrecificacao.setText("Manual");
				break;
			case 2:
				tvPrecificacao.setText("Automático (%)");
				break;
		}
		
		// The dimensions title is hidden when the text is blank or only spaces.
		if(produtoSelecionado.getDimensoes().trim().length()==0)
			tvTitleDimensoes.setVisibility(View.GONE);
		else
			tvTitleDimensoes.setVisibility(View.VISIBLE);
		
		Imagens imagens = new Imagens(this);
		imgProduto.setImageDrawable(imagens.lerImagem(produtoSelecionado.getFigura()));
		// Restores the original size first, so the measurement below starts from unscaled bounds.
		imgProduto.setLayoutParams(originalImageParams);
		
		// Resize the image by the screen density once it has been measured
		ViewTreeObserver vto = imgProduto.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() 
		{
	        public boolean onPreDraw() 
			{
	        	// Removed at once so the scaling runs a single time; left in place, every redraw
	        	// would multiply the size by density again.
	        	imgProduto.getViewTreeObserver().removeOnPreDrawListener(this);
				// A measured height of 100 px with density 1.5 becomes 150 px.
				int finalHeight = (int) Math.round(imgProduto.getMeasuredHeight()*density);
	           	int finalWidth = (int) Math.round(imgProduto.getMeasuredWidth()*density);
	           	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(finalWidth,finalHeight);
	           	params.gravity = Gravity.CENTER_HORIZONTAL;
	           	imgProduto.setLayoutParams(params);
	           	// Returning true lets the current draw pass go ahead.
	           	return true;
	        }            
	    });
		
		calcularValores();
	}
	
	private void filtrar(String strFiltro)
	{
		// A new adapter is built on every call instead of filtering the existing one.
		ad = new ProdutosAdapter2(this, dao.lista(strFiltro));
		lvProdutos.setAdapter(ad);
	}
	
	public void alterar_Click(View v)
	{
		Intent it = new Intent(this,AlterarPrecoActivity.class);
		// codProduto holds the product last loaded by preencherDados.
		it.putExtra("codProduto", codProduto);
		startActivity(it);
	}
	
	public void alterar_todos_Click(View v)
	{
		// No product code is passed; this screen is opened without one.
		Intent it = new Intent(this,AlterarPrecosActivity.class);
		startActivity(it);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cad_produtos, menu);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) 
	{
        // Handle item selection
        switch (item.getItemId()) 
        {   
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
        }
        // The superclass is called after the handled case as well.
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		// The change is recorded through PrecosDAO whether or not the device is connected.
		if(isAlterado())
		{
			PrecosDAO dao = new PrecosDAO(this);
			dao.gravarAlteracaoPreco(true);
		}
		
		if(Utils.isConnected(this))	
		{
			// The price-sending service is only started when prices changed, no PrecosService
			// instance exists and a client code is set in the session.
			if(isAlterado() && !PrecosService.isInstanceCreated() && Session.getCodCliente(this)!=0)
			{
					// setPackage limits the action to this app's own components.
					Intent it = new Intent("ENVIAR_PRECOS").setPackage(getPackageName());
					startService(it);
			}
		}
	}
}
