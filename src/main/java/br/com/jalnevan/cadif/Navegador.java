/*
 * Navigation bar view that inflates the navegador layout into itself and wires its icons. Home
 * returns to MainActivity with CLEAR_TOP, products opens GeraMenu, and search shows a dialog whose
 * text goes to ProdutosActivity. One search dialog is built per view and kept, so typed text stays
 * between openings. Enter, the keyboard's search or done action, and the dialog's OK button all
 * start a search through realizarBusca. Each icon's touch listener passes the event to
 * Utils.changeColorImg and returns false, so clicks still reach the click listeners.
 */
package br.com.jalnevan.cadif;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Navegador extends LinearLayout {
	Context ctx;
	/**
	 * Set only by the attrs constructor; the Context-only constructor leaves it null.
	 */
	public LinearLayout linearBotoes;
	final EditText edtTextoBusca;
	/**
	 * Search dialog built once in each constructor; edtTextoBusca belongs to it, not to this
	 * view's own layout.
	 */
	final Dialog dialogo;
	
	public Navegador(Context context, AttributeSet attrs)
	{
	    super(context, attrs);
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    inflater.inflate(R.layout.navegador, this);
	    ctx = context;
	    
	    dialogo = new Dialog(ctx);	    		
	    dialogo.setContentView(R.layout.activity_busca);
	    dialogo.setTitle("Busca");

	    linearBotoes = (LinearLayout)findViewById(R.id.linearBotoes);
		    
		// Looked up in the dialog rather than in this view, because the search field is part of
		// activity_busca.
		edtTextoBusca = (EditText)dialogo.findViewById(R.id.edtTextoBusca);
		
	    
	    edtTextoBusca.setOnKeyListener(new View.OnKeyListener() {
	        @Override
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	            // Enter counts only on ACTION_DOWN, and Shift rules it out. The keyboard's search
	            // and done actions come as editor actions, to the listener below.
	            if ((event.getAction() == KeyEvent.ACTION_DOWN 
	                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
	                    && !event.isShiftPressed()) {
	                
	                Log.v("AndroidEnterKeyActivity", "Enter Key Pressed!");
	                
	                realizarBusca();
	                
	                return true;
	            }
	            return false;
	        }
	    });
	    
	    edtTextoBusca.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
	                realizarBusca();
	                return true;
	            }
	            return false;
	        }
	    });
	    
	    ImageView imgInicio = (ImageView)findViewById(R.id.imgInicio);
	    imgInicio.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
					Intent intent = new Intent(ctx, MainActivity.class);
				     // CLEAR_TOP returns to a MainActivity already in the task and closes the
				     // screens above it, instead of stacking a new one on top.
				     intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				     ctx.startActivity(intent);
				}
			});
	    
	    ImageView imgProdutos = (ImageView)findViewById(R.id.imgProdutos);
	    imgProdutos.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
					Intent intent = new Intent(ctx, GeraMenu.class);						
					ctx.startActivity(intent);
				}
			});
	    
	    ImageView imgBuscar = (ImageView)findViewById(R.id.imgBuscar);
	    imgBuscar.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The dialog buttons are bound again on every tap. Setting a listener replaces the
				// previous one, so opening the dialog repeatedly does not stack handlers.
				final Button btCancelar = (Button)dialogo.findViewById(R.id.btCancelar);

	    		btCancelar.setOnClickListener(new View.OnClickListener(){
	    			  @Override
	    			  public void onClick(View v) {
	    				  dialogo.dismiss();
	    			  }	
	    		});
	    		
	    		final Button btOK = (Button)dialogo.findViewById(R.id.btMenuProdutos);
	    		
	    		btOK.setOnClickListener(new View.OnClickListener(){
	    			  @Override
	    			  public void onClick(View v) {
	    				  realizarBusca(); 
	    			  }	
	    		});
	    		
	    		dialogo.show();
				}
			});
	    
	    ImageView imgVoltar = (ImageView)findViewById(R.id.imgVoltar);
	    imgVoltar.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Utils.changeColorImg(v,event);
				return false;
			}
			});
	    
	    imgInicio.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Utils.changeColorImg(v,event);
				return false;
			}
			});
	    
	    imgProdutos.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Utils.changeColorImg(v,event);
				return false;
			}
			});
	    
	    imgBuscar.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Utils.changeColorImg(v,event);
				return false;
			}
			});
	    
	}
	
	/**
	 * Builds the same layout and dialog but wires no listeners, so the icons and the search field
	 * do nothing when this constructor is used.
	 */
	public Navegador(Context context){
		super(context);		
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    inflater.inflate(R.layout.navegador, this);
	    
	    dialogo = new Dialog(context);	    		
	    dialogo.setContentView(R.layout.activity_busca);
	    dialogo.setTitle("Busca");
		
		edtTextoBusca = (EditText)dialogo.findViewById(R.id.edtTextoBusca);
		
		ctx = context;
	}
	
	public void realizarBusca() {
		// Requires at least 3 characters. With "ab" it only shows a message and keeps the dialog
		// open; with "abc" it opens ProdutosActivity with that text as "palavraChave" and closes
		// the dialog. Spaces count toward the length, since the text is not trimmed.
		if(edtTextoBusca.getText().toString().length() < 3 ){
			new Mensagens(ctx).MsgOK("Mensagem", "É necessário digitar uma palavra com pelo menos 3 caracteres!");			
		}
		else{
			Intent intent = new Intent(ctx, ProdutosActivity.class);
			intent.putExtra("palavraChave", edtTextoBusca.getText().toString());
			ctx.startActivity(intent);
			
			dialogo.dismiss();
		}
	}

}
